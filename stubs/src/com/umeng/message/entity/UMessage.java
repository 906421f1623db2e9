/*
 * Stand-in for the Umeng push SDK, which can't be had here: a pushed message.
 */
package com.umeng.message.entity;

public class UMessage {
	public String title;
	public String text;
	public String ticker;
}
