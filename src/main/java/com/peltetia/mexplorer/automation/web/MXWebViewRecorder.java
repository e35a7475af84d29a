/*
 * Bridges a WebView and the recording side of the automation layer. The constructor registers this
 * object with the page under the name "qNative" and wraps the view's clients. attachJs then pushes
 * bundled asset scripts into the page and starts their event capture. Page scripts call back into
 * log, sendData, startTouchAction and sendTarget on a non-UI thread, so the methods that touch the
 * view or recorder post their work to the hosting Activity's UI thread. sendData reads and clears
 * the zoom flags of the client wrapper, then hands the string to the view's automator.
 */
package com.peltetia.mexplorer.automation.web;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.util.MXLog;

import java.io.IOException;
import java.io.InputStream;

public class MXWebViewRecorder {
	private WebView webView;
	private MXWebViewClientWrapper _webViewClientWrapper;
	private MXWebChromeClientWrapper _webChromeClientWrapper;

	public MXWebViewRecorder(WebView webView) {

		this.webView = webView;

		this.webView.addJavascriptInterface(this, "qNative");

		this._webViewClientWrapper = new MXWebViewClientWrapper(this.webView);
		this._webChromeClientWrapper = new MXWebChromeClientWrapper(
				this.webView);
	}

	/**
	 * Blocks the calling thread for 500 ms and injects the three scripts in this order. The last
	 * call expects document.mxCapture to exist once they have run; if it does not, the script's
	 * own try/catch logs the error.
	 */
	public static void attachJs(WebView webview) {
		try {
			Thread.sleep(500);
			injectScriptFile(webview, "pluginMobile.js");
			injectScriptFile(webview, "PlatformUtility.js");
			injectScriptFile(webview, "CaptureMobile.js");

			String js = "javascript: try {document.mxCapture.registerEvents();} catch (ex) {console.log('ERROR ' + ex);}";
			webview.loadUrl(js);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole asset into a buffer sized by available(). NO_WRAP keeps the base64 text free
	 * of line breaks, so it stays inside the single-quoted JS literal. The page decodes it with
	 * atob and appends it as a script element to head, or to the root element if there is no head.
	 */
	public static void injectScriptFile(WebView view, String scriptFile) {
		InputStream input;
		try {
			input = view.getContext().getAssets().open(scriptFile);
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();
			String encoded64 = Base64.encodeToString(buffer, Base64.NO_WRAP);

			String url = "javascript:(function() { ";
			url += " var script=document.createElement('script'); ";
			url += " script.textContent= window.atob('" + encoded64 + "'); ";
			url += " script.type = 'text/javascript'; ";
			url += " (document.head || document.documentElement).appendChild(script);";
			url += " })()";
			view.loadUrl(url);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public void startTouchAction(final int ctrlType) {
		// This cast requires the WebView to have been created with an Activity context.
		Activity activity = (Activity) webView.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A ctrlType of 1 waits 700 ms on the UI thread before the begin-touch bitmap is
				// cached. Any other value caches it at once.
				if (1 == ctrlType) {
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				MXRecorderManager.sharedInstance().cacheBeginTouchBitmap();
			}
		});
	}

	@JavascriptInterface
	public void log(String str) {
		MXLog.Log(MXLog.LogType.WebView, str);
	}

	@JavascriptInterface
	public void sendData(final String str) {
		MXLog.Log(MXLog.LogType.WebView, str);
		Activity activity = (Activity) webView.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MXWebViewAutomator automator = (MXWebViewAutomator) MXAutomationManager
						.findAutomator(webView);
				// With no automator registered for this view, the data is dropped after being
				// logged.
				if (null == automator)
					return;

				boolean isZoom = false;
				boolean isZoomIn = false;
				if (null != _webViewClientWrapper) {
					isZoom = _webViewClientWrapper.isZoom();
					isZoomIn = _webViewClientWrapper.isZoomIn();
					// Clearing the flag means a zoom is reported with only the next recorded
					// string.
					_webViewClientWrapper.setZoom(false);
				}

				automator.recordWebString(isZoom, isZoomIn, str);
			}
		});
	}

	@JavascriptInterface
	public void sendTarget(final String target) {
		if (null == target || target.isEmpty() || !isAssetName(target)) {
			return;
		}

		Activity activity = (Activity) webView.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The name gains a ".js" suffix, so a target of "foo/bar" loads the asset
				// "foo/bar.js".
				String scriptFile = target + ".js";
				injectScriptFile(webView, scriptFile);
				Log.i("console", target);
			}
		});
	}

	/**
	 * Rejects a leading slash, any backslash, and any "/"-separated segment equal to "." or "..".
	 * For example, "a/../b" gives false and "a/b" gives true.
	 */
	private static boolean isAssetName(String name) {
		if (name.startsWith("/") || name.indexOf('\\') >= 0) {
			return false;
		}
		for (String part : name.split("/")) {
			if (part.equals("..") || part.equals(".")) {
				return false;
			}
		}
		return true;
	}

}
