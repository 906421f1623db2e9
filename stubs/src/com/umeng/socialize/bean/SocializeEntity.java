/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the service's entity handed back with sign-out and share answers. The app only passes it
 * along, so it carries nothing.
 */
package com.umeng.socialize.bean;

/**
 * Handed to SocializeClientListener / SnsPostListener; one per service.
 */
public class SocializeEntity {
}
