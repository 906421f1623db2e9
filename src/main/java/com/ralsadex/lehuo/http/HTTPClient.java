/*
 * Sends HTTP requests through Volley and reports each outcome to an HTTPCallback. Each request
 * method first checks connectivity. When offline, it calls onFailure with NO_NETWORK and queues
 * nothing; otherwise it builds the URL or body, adds the request to one shared queue, and passes
 * the response string to parseResult, or to parseResultAuth for getAuth. Those parsers pick the
 * Gson target type from the callback's own generic interface and turn error codes into text
 * through getErrorMsg.
 */
package com.ralsadex.lehuo.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class HTTPClient {

	// 公共错误标志
	public static final int ERROR_TAG = 0;

	// 没有可用的网络
	public static final int NO_NETWORK = 1;

	/**
	 * Base address that get, normalPost and postFile prepend to apiPrefix.
	 */
	public static final String URL = "http://api-host.example/api/";

	/**
	 * Built once when the class loads, from the application instance, and shared by every request
	 * made here.
	 */
	private static RequestQueue mRequestQueue = Volley.newRequestQueue(ApplicationImp.getInstance(), new HurlStack());

	/**
	 * One Gson instance is reused by both parsers.
	 */
	private static Gson mGson = new Gson();

	public static <T> void get(String apiPrefix, Map<String, String> params, final HTTPCallback<T> callback) {
		// The offline failure is reported synchronously on the caller's thread, before any request
		// exists.
		if (!Util.isNetworkConnected(ApplicationImp.getInstance())) {
				if (callback != null) {
					callback.onFailure(NO_NETWORK, getErrorMsg(NO_NETWORK));
                }
		} else {
			StringBuilder url = new StringBuilder();
			// Keys and values are joined as key=value without URL encoding, so values must already
			// be URL-safe. For example, {a=1, b=2} becomes a=1&b=2 once the trailing & is removed,
			// in the map's iteration order.
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.append(param.getKey()).append("=").append(param.getValue()).append("&");
				}
				if (url.length() > 0) {
					url.deleteCharAt(url.length() - 1);
				}
			}
				String urlString = "";
				// With null or empty params the URL gets no question mark.
				if(url.length()==0){
					urlString = URL+apiPrefix;
				}else{
					urlString = URL+apiPrefix + "?" + url.toString();
				}
				LogUtil.i("http","==http url:"+urlString);
                StringRequest request = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        parseResult(result, callback);
                    }
                }, new Response.ErrorListener() {
                    // Any Volley error, whether a timeout, a connection failure or an HTTP status,
                    // is reported as ERROR_TAG with the generic text; the VolleyError itself is
                    // not passed on.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
                        }
                    }
                });
                // A 10-second timeout; with a negative retry count Volley makes no second attempt.
                request.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mRequestQueue.add(request);
		}
	}

	public static <T> void normalPost(String apiPrefix, final Map<String, String> params, final HTTPCallback<T> callback) {
		if (!Util.isNetworkConnected(ApplicationImp.getInstance())) {
			if (callback != null) {
				callback.onFailure(NO_NETWORK, getErrorMsg(NO_NETWORK));
            }
		} else {
			StringRequest request = new StringRequest(Request.Method.POST, URL + apiPrefix, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					parseResult(result, callback);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (callback != null) {
                        callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
                    }
				}
			}){
				// Declares the same charset that getBody uses to encode the bytes.
				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
				}

				// The body is built when Volley calls getBody, from the contents the captured map
				// has at that moment.
				@Override
				public byte[] getBody() throws AuthFailureError {
					byte[] body = null;
					// params must not be null here. An empty map sends the POST with no body.
					if(params.size()==0){
						return null;
					}else {
						StringBuilder url = new StringBuilder();
						for (Map.Entry<String, String> param : params.entrySet()) {
							url.append(param.getKey()).append("=").append(param.getValue()).append("&");
						}
						// Drops the trailing &; for example {name=a} gives name=a& and then
						// name=a.
						if(url.length()>1){
							url.deleteCharAt(url.length() - 1);
						}
						try {
							body = url.toString().getBytes(getParamsEncoding());
						} catch (UnsupportedEncodingException e) {
							// If the charset is unsupported, body stays null and the request goes
							// out without a body.
							e.printStackTrace();
						}
					}
					return body;
				}
			};
			// Same single-attempt 10-second policy as get.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mRequestQueue.add(request);
		}
	}

	public static <T> void getByUrl(String url, Map<String, String> params, final HTTPCallback<T> callback) {
		if (!Util.isNetworkConnected(ApplicationImp.getInstance())) {
			if (callback != null) {
				callback.onFailure(NO_NETWORK, getErrorMsg(NO_NETWORK));
			}
		} else {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					sb.append(param.getKey()).append("=").append(param.getValue()).append("&");
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
			}
			String urlString = "";
			if (sb.length() == 0) {
				urlString = url;
			} else {
				urlString = url + "?" + sb.toString();
			}
			// Newlines, carriage returns and spaces are removed from the whole URL, including
			// parameter values.
			String reUrl = urlString.replace("\n", "").replace(" ", "").replace("\r", "");
			LogUtil.i("http","==http reUrl:"+reUrl);
			// No retry policy is set, so Volley's default policy applies to this request.
			StringRequest request = new StringRequest(Request.Method.GET, reUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					parseResult(result, callback);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (callback != null) {
						callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
					}
				}
			});
			mRequestQueue.add(request);
		}
	}

	public static <T> void getAuth(String apiPrefix, Map<String, String> params, final HTTPCallback<T> callback) {
		// A fixed token endpoint. apiPrefix is appended to it, and the class base URL is not used.
		String neWUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
		if (!Util.isNetworkConnected(ApplicationImp.getInstance())) {
				if (callback != null) {
					callback.onFailure(NO_NETWORK, getErrorMsg(NO_NETWORK));
                }
		} else {
			StringBuilder url = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					try {
						// Unlike get, values are URL-encoded as UTF-8; an entry whose encoding
						// fails is left out of the query.
						String value = URLEncoder.encode(param.getValue(),"UTF-8");
						url.append(param.getKey()).append("=").append(value).append("&");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (url.length() > 0) {
					url.deleteCharAt(url.length() - 1);
				}
			}
			String urlString = "";
			if (url.length() == 0) {
				urlString = neWUrl + apiPrefix;
			} else {
				urlString = neWUrl + apiPrefix + "?" + url.toString();
			}
			// the query carries credentials, so only the path is logged
			LogUtil.i("http","==http url:"+neWUrl + apiPrefix);
			StringRequest request = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					parseResultAuth(result, callback);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (callback != null) {
						callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
					}
				}
			});
			mRequestQueue.add(request);
		}
	}

	public static <T> void postFile(String apiPrefix, Map<String, Object> params, final HTTPCallback<T> callback, MultipartRequest.ProgressListener listener) {
		if (!Util.isNetworkConnected(ApplicationImp.getInstance())) {
				if (callback != null) {
					callback.onFailure(NO_NETWORK, getErrorMsg(NO_NETWORK));
                }
		} else {
			// A multipart upload to URL plus apiPrefix, whose result goes through parseResult like
			// the other calls.
			MultipartRequest request = new MultipartRequest(Request.Method.POST, URL + apiPrefix, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					parseResult(result, callback);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (callback != null) {
						callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
					}
				}
			});
			// The progress listener is attached before the request is queued.
			request.mProgressListener=listener;
			MultipartEntity multi = request.getMultiPartEntity();
			// Each entry picks a part type by its runtime class: a File becomes a file part, a
			// byte[] a binary part, and anything else its toString text. So params and all of its
			// values must be non-null.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				Object value = param.getValue();
				String key = param.getKey();
				if (value instanceof File) {
					File file = (File) param.getValue();
					multi.addFilePart(key, file);
				} else if (value instanceof byte[]) {
					byte[] byteArr = (byte[]) param.getValue();
					multi.addBinaryPart(key, byteArr);
				} else {
					multi.addStringPart(key, value.toString());
				}
			}
			// A 60-second timeout with one retry, longer than the other requests.
			request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mRequestQueue.add(request);
		}
	}

	public static <T> void parseResult(String result, final HTTPCallback<T> callback) {
		LogUtil.e("qlc","response:"+result);
		// With a null callback the response is only logged.
		if (callback != null) {
			JSONObject resultJSON = null;
			try {
				resultJSON = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
                callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
				return;
			}
			// A missing code reads as 0 and counts as a failure: getErrorMsg(0) reaches the
			// default branch and, since 0 is below 1000, returns the generic message.
			int code = resultJSON.optInt("code");
			if (code == 200) {
				Type finalNeedType = null;
				// The target type comes from the first parameterized interface that the callback's
				// class declares directly, so the callback must be written as, for example, new
				// HTTPCallback<User>() {...}. A lambda, or a subclass that only inherits the
				// interface, declares none, and the lookup below then throws.
				Type[] type1 = callback.getClass().getGenericInterfaces();
				for (Type type2 : type1) {
					if (type2 instanceof ParameterizedType) {
						finalNeedType = type2;
						break;
					}
				}
				Type needType = ((ParameterizedType) finalNeedType).getActualTypeArguments()[0];
				callback.onSuccess((T) mGson.fromJson(resultJSON.optString("data"), needType));
			}else{
				// Codes 401 and 1001 to 1003, and any code under 1000, get local text. For
				// example, 1005 gets an empty string and falls back to the server's msg field.
				String msg = getErrorMsg(code);
				if(TextUtils.isEmpty(msg)){
					msg = resultJSON.optString("msg");
				}
				callback.onFailure(code,msg);
			}
		}
	}

	public static <T> void parseResultAuth(String result, final HTTPCallback<T> callback) {
		// the body holds access tokens, so only its length is logged
		LogUtil.e("qlc","auth response length:"+(result == null ? 0 : result.length()));
		if (callback != null) {
			JSONObject resultJSON = null;
			try {
				resultJSON = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onFailure(ERROR_TAG, getErrorMsg(ERROR_TAG));
				return;
			}
			// Here the error field is errcode, and success means 0 or absent. The whole body, not
			// a data field, becomes T.
			int errcode = resultJSON.optInt("errcode");
			if (errcode != 0) {
				callback.onFailure(errcode, resultJSON.optString("errmsg"));
				return;
			}
			Type finalNeedType = null;
			Type[] type1 = callback.getClass().getGenericInterfaces();
			for (Type type2 : type1) {
				if (type2 instanceof ParameterizedType) {
					finalNeedType = type2;
					break;
				}
			}
			Type needType = ((ParameterizedType) finalNeedType).getActualTypeArguments()[0];
			callback.onSuccess((T) mGson.fromJson(result, needType));
		}
	}

	public static String getErrorMsg(int errorCode) {
		String errorMsg = "";
        Context mContext = ApplicationImp.getInstance();
        switch (errorCode) {
            // NO_NETWORK is 1, so a server code of 1 also gets the no-network text.
            case NO_NETWORK:
                errorMsg = mContext.getResources().getString(R.string.no_network);
                break;
            case 401:
				errorMsg = mContext.getResources().getString(R.string.http_error_1000);
				break;
            case 1001:
				errorMsg = mContext.getResources().getString(R.string.http_error_1001);
				break;
            case 1002:
				errorMsg = mContext.getResources().getString(R.string.http_error_1002);
				break;
            case 1003:
				errorMsg = mContext.getResources().getString(R.string.http_error_1003);
				break;
            default:
                // codes below 1000 without their own text get the generic message
                errorMsg = errorCode < 1000 ? mContext.getResources().getString(R.string.http_error_default) : "";
                break;
        }
        return errorMsg;
	}
}
