/*
 * Reports the user's touches and changes on the page to the app through mxPlugin
 * (pluginMobile.js): "onTouched" for a tap, "onMoved" for a move, "onChanged" for a changed
 * field, each with the points in CSS pixels (MXRecordingData.parseFromWebview reads them).
 */
(function () {
	if (document.mxCapture) return;
	var SLOP = 10;   // CSS pixels a finger may move in a tap
	var target = null, points = [], multi = false;

	function point(touch) {
		return {clientX: Math.round(touch.clientX), clientY: Math.round(touch.clientY)};
	}

	function extra(el, pts) {
		var u = window.mxUtility;
		return {ctrlType: u.ctrlType(el), name: u.name(el), value: u.value(el), points: pts};
	}

	document.mxCapture = {
		registered: false,

		registerEvents: function () {
			if (this.registered) return;
			this.registered = true;

			document.addEventListener("touchstart", function (e) {
				if (e.touches.length > 1) {
					multi = true;
					return;
				}
				target = window.mxUtility.control(e.target);
				points = [point(e.touches[0])];
				multi = false;
				window.mxPlugin.startTouch(window.mxUtility.ctrlType(target));
			}, true);

			document.addEventListener("touchmove", function (e) {
				if (target) points.push(point(e.touches[0]));
			}, true);

			document.addEventListener("touchend", function (e) {
				// Waits for the last finger.
				if (!target || e.touches.length > 0) return;
				points.push(point(e.changedTouches[0]));
				var first = points[0], last = points[points.length - 1];
				if (multi || Math.abs(last.clientX - first.clientX) > SLOP || Math.abs(last.clientY - first.clientY) > SLOP)
					window.mxPlugin.send("onMoved", {points: points});
				else
					window.mxPlugin.send("onTouched", extra(target, [first]));
				target = null;
			}, true);

			document.addEventListener("touchcancel", function () {
				target = null;
			}, true);

			document.addEventListener("change", function (e) {
				window.mxPlugin.send("onChanged", extra(e.target, [window.mxUtility.center(e.target)]));
			}, true);
		}
	};
})();
