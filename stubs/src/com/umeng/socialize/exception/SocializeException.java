/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the error given to UMAuthListener.onError.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocializeException(String message) {
		super(message);
	}
}
