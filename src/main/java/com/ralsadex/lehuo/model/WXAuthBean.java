package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * WeChat OAuth token reply (sns/oauth2/access_token), parsed from the whole body, so the field
 * names are WeChat's keys. On failure only errcode and errmsg are set.
 */
public class WXAuthBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String access_token;
	public long expires_in;
	public String refresh_token;
	public String openid;
	public String scope;
	public String unionid;
	public int errcode;
	public String errmsg;

	@Override
	public String toString() {
		return "WXAuthBean [openid=" + openid + ", unionid=" + unionid + ", scope=" + scope
				+ ", expires_in=" + expires_in + ", errcode=" + errcode + ", errmsg=" + errmsg + "]";
	}
}
