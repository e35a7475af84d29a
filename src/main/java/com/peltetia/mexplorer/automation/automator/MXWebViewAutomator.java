package com.peltetia.mexplorer.automation.automator;

import android.webkit.WebView;

import com.peltetia.mexplorer.automation.web.MXWebViewRecorder;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Automator for web views: the page's scripts (see MXWebViewRecorder) report what the user does,
 * so the view's own motions are skipped.
 */
public class MXWebViewAutomator extends MXViewAutomator
{
	static private Class<?> componentClass = WebView.class;

	static {
		MXLog.Log(MXLog.LogType.Automator, "Initializing WebViewAutomator");
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "WebView";
	}

	@Override
	public boolean isHtmlAutomator()
	{
		return true;
	}

	public WebView getWebView()
	{
		return (WebView) getComponent();
	}

	/**
	 * Also turns JavaScript on and attaches the recorder, whose bridge the page sees from its next
	 * load.
	 */
	@Override
	public boolean installDefaultListeners()
	{
		super.installDefaultListeners();
		getWebView().getSettings().setJavaScriptEnabled(true);
		new MXWebViewRecorder(getWebView());
		return true;
	}

	@Override
	public boolean skipAction(String actionName)
	{
		return actionName.startsWith("Motion") || actionName.equals("longPress");
	}

	/**
	 * Records an event the page sent (JSON, see MXRecordingData.parseFromWebview). A move during
	 * which the page zoomed is a pinch: out when it zoomed in.
	 */
	public void recordWebString(boolean isZoom, boolean isZoomIn, String json)
	{
		MXRecordingData data = MXRecordingData.parseFromWebview(getWebView(), json);
		if (data == null || data.actionName == null)
			return;
		if (isZoom && data.actionName.equals("pan")) {
			data.actionName = "pinch";
			data.actionAdditionInfo = isZoomIn ? "out" : "in";
		}
		record(data.actionName, data);
	}
}
