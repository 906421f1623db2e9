package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * Profile of a third-party user from "getuserinfo": head picture URL and nickname.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String headpic;
	private String nickname;

	public String getHeadpic() {
		return headpic;
	}

	public void setHeadpic(String headpic) {
		this.headpic = headpic;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String toString() {
		return "UserInfo [headpic=" + headpic + ", nickname=" + nickname + "]";
	}
}
