package com.peltetia.mexplorer.automation.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltetia.mexplorer.automation.MXRecorderManager;

/**
 * Installs itself as the web view's client in front of the host's one, which keeps getting the
 * calls: reports the page's URL and title to the recorder, injects the recording scripts when a
 * page has loaded, and notes zooms.
 */
public class MXWebViewClientWrapper extends WebViewClient {
	private WebViewClient _client;
	private boolean _isZoom;
	private boolean _isZoomIn;

	public MXWebViewClientWrapper(WebView webView) {
		// The host's client can only be read from API 26.
		WebViewClient client = Build.VERSION.SDK_INT >= 26 ? webView.getWebViewClient() : null;
		_client = client != null ? client : new WebViewClient();
		webView.setWebViewClient(this);
	}

	/** True when the page zoomed since the last setZoom(false). */
	public boolean isZoom() {
		return _isZoom;
	}

	/** True when that zoom enlarged the page. */
	public boolean isZoomIn() {
		return _isZoomIn;
	}

	public void setZoom(boolean zoom) {
		_isZoom = zoom;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return _client.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return _client.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MXRecorderManager.sharedInstance().setBrowserURL(url);
		_client.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		MXRecorderManager.sharedInstance().setBrowserURL(url);
		MXRecorderManager.sharedInstance().setBrowserTitle(view.getTitle());
		MXWebViewRecorder.attachJs(view);
		_client.onPageFinished(view, url);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		_isZoom = true;
		_isZoomIn = newScale > oldScale;
		_client.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		_client.onLoadResource(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		return _client.shouldInterceptRequest(view, request);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		_client.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		_client.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		_client.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		_client.onReceivedSslError(view, handler, error);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		_client.doUpdateVisitedHistory(view, url, isReload);
	}
}
