/*
 * Declares the callbacks for an Android Query ajax request: success receives the URL, JSON and
 * status, and failure receives the URL and a message.
 */
package kr.vallavo.isilab.wstool.network.interfaces;

import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;

public interface AjaxCallbackHandler {
	/**
	 * Implementations may throw any exception, such as JSONException while reading fields.
	 */
	public void handleSuccess(String url, JSONObject json, AjaxStatus status)
			throws JSONException, Exception;

	public void handleFailure(String url, String msg);
}
