/*
 * The page's side of the bridge to the app (window.qNative, added by MXWebViewRecorder).
 * Injected first, then PlatformUtility.js and CaptureMobile.js.
 */
(function () {
	if (window.mxPlugin) return;
	window.mxPlugin = {
		/* Sends one event {"action": action, "extra": extra} to the app. */
		send: function (action, extra) {
			if (window.qNative) window.qNative.sendData(JSON.stringify({action: action, extra: extra}));
		},
		/* Tells the app a touch began, so it keeps the screen as it was. */
		startTouch: function (ctrlType) {
			if (window.qNative) window.qNative.startTouchAction(ctrlType);
		}
	};
})();
