/*
 * Receives either the parsed result of a request or an error code with its message.
 */
package com.ralsadex.lehuo.http;

public interface HTTPCallback<T> {
	void onSuccess(T data);

	void onFailure(int errorCode, String errorMsg);
}
