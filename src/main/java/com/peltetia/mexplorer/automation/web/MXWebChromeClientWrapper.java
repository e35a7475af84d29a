/*
 * Sits between a WebView and the host's WebChromeClient. The constructor captures the existing
 * client (from API 26; otherwise it uses a plain WebChromeClient) and then installs itself. Each
 * overridden callback forwards to that client and returns its result, so the host keeps its
 * behaviour. onReceivedTitle also passes the title to the recorder, and the alert, confirm and
 * prompt callbacks first record a "modalDialog" event through the view's MXWebViewAutomator.
 * Callbacks not overridden here get WebChromeClient's defaults and never reach the host's client.
 */
package com.peltetia.mexplorer.automation.web;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.util.MXLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs itself as the web view's chrome client in front of the host's one, which keeps getting
 * the calls: reports the page title to the recorder and records the page's JavaScript dialogs.
 */
public class MXWebChromeClientWrapper extends WebChromeClient {
	/**
	 * Never null, so every callback can forward without a check.
	 */
	private WebChromeClient _client;

	public MXWebChromeClientWrapper(WebView webView) {
		// The host's client can only be read from API 26.
		WebChromeClient client = Build.VERSION.SDK_INT >= 26 ? webView.getWebChromeClient() : null;
		// A plain WebChromeClient returns false from the dialog callbacks, so the WebView then
		// shows its own dialog.
		_client = client != null ? client : new WebChromeClient();
		// This must come after the read: reading afterwards would return this wrapper, and each
		// callback would forward to itself.
		webView.setWebChromeClient(this);
	}

	/**
	 * Records a dialog the page opens ("alert", "confirm" or "prompt") as a "modalDialog" event.
	 */
	private void recordDialog(WebView view, String name, String message, String defaultValue) {
		// The registry maps WebView to MXWebViewAutomator ahead of any other entry, so the
		// automator of a hooked web view has this type.
		MXWebViewAutomator automator = (MXWebViewAutomator) MXAutomationManager.findAutomator(view);
		// For a web view that was never hooked, nothing is recorded, but the dialog callback still
		// forwards.
		if (automator == null)
			return;
		try {
			JSONObject extra = new JSONObject().put("name", name).put("value", message);
			if (defaultValue != null)
				extra.put("defaultValue", defaultValue);
			// An alert saying "Hi" is sent as
			// {"action":"modalDialog","extra":{"name":"alert","value":"Hi"}}. Because isZoom is
			// false, the event is never turned into a pinch.
			automator.recordWebString(false, false, new JSONObject().put("action", "modalDialog").put("extra", extra).toString());
		} catch (JSONException e) {
			MXLog.Log(MXLog.LogType.Exception, "Web dialog: " + e.getMessage());
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		MXRecorderManager.sharedInstance().setBrowserTitle(title);
		_client.onReceivedTitle(view, title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		_client.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		recordDialog(view, "alert", message, null);
		// The dialog is recorded before the host's client handles it, so it is recorded whatever
		// the host returns.
		return _client.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		recordDialog(view, "confirm", message, null);
		return _client.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		recordDialog(view, "prompt", message, defaultValue);
		return _client.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return _client.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		_client.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		_client.onHideCustomView();
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		return _client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		_client.onPermissionRequest(request);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		_client.onGeolocationPermissionsShowPrompt(origin, callback);
	}
}
