package com.peltetia.mexplorer.network;

import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Outcome of one request as MXNetworkConnection reads it. success stays false unless a 2xx answer
 * was read.
 */
public class MXNetworkResponse {
	/**
	 * Handed to the listeners when a request fails without any message.
	 */
	public static final String UNKNOWN_ERROR = "Could not connect to the server.\nPlease try again.";

	public int statusCode;
	public String statusMessage;
	public String resultBody;
	public boolean success;
	public String errorMessage;

	/**
	 * The status line's reason phrase, or "HTTP error <code>" when the server sent none. Never null.
	 */
	public static String errorMessageFromResponse(HttpResponse response) {
		StatusLine statusLine = response.getStatusLine();
		String reason = statusLine.getReasonPhrase();
		return TextUtils.isEmpty(reason) ? "HTTP error " + statusLine.getStatusCode() : reason;
	}
}
