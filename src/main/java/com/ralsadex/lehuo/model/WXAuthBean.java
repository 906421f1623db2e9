package com.ralsadex.lehuo.model;

/**
 * WeChat OAuth token reply (sns/oauth2/access_token), parsed from the whole body, so the field
 * names are WeChat's keys. On failure only errcode and errmsg are set.
 */
public class WXAuthBean {

	public String access_token;
	public long expires_in;
	public String refresh_token;
	public String openid;
	public String scope;
	public String unionid;
	public int errcode;
	public String errmsg;
}
