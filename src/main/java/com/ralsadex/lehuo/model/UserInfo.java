package com.ralsadex.lehuo.model;

/**
 * Profile of a third-party user from "getuserinfo": head picture URL and nickname.
 */
public class UserInfo {

	private String headpic;
	private String nickname;
}
