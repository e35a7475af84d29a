package com.peltetia.mexplorer.automation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.peltetia.mexplorer.automation.automator.MXViewAutomator;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.model.MXSession;

import java.util.ArrayList;

/**
 * Watches the touches on a hooked view while a session records: keeps the gesture's points, caches
 * the screen at touch-down and, at touch-up, hands the gesture to the view's automator as
 * "MotionTap", "MotionPan", "MotionPinch" (with "in" or "out") or "longPress".
 * Never consumes a touch.
 */
public class MXTouchListener implements View.OnTouchListener
{
	/** The current or last gesture's points, in raw screen coordinates. */
	static ArrayList<MXPoint> _points = new ArrayList<>();
	/** Distance between the first two fingers when the second went down (0 for one finger), and at the last move. */
	static float _beginSpan;
	static float _span;
	/** Down time of the current or last gesture. */
	static long _downTime;

	public static ArrayList<MXPoint> getPoints()
	{
		return _points;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		if (session == null || !session.isRecording())
			return false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch no child takes reaches each hooked parent too.
			if (event.getDownTime() == _downTime)
				break;
			_downTime = event.getDownTime();
			_points = new ArrayList<>();
			_points.add(new MXPoint(event.getRawX(), event.getRawY()));
			_beginSpan = 0;
			if (session.getProfile() != null && session.getProfile().isUpdateScreenOnTouch())
				MXRecorderManager.sharedInstance().updateImageLastScreen();
			MXRecorderManager.sharedInstance().cacheBeginTouchBitmap();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (_beginSpan == 0)
				_beginSpan = _span = span(event);
			break;
		case MotionEvent.ACTION_MOVE:
			_points.add(new MXPoint(event.getRawX(), event.getRawY()));
			if (_beginSpan > 0 && event.getPointerCount() > 1)
				_span = span(event);
			break;
		case MotionEvent.ACTION_UP:
			_points.add(new MXPoint(event.getRawX(), event.getRawY()));
			record(view, event);
			break;
		}
		return false;
	}

	private static void record(View view, MotionEvent event)
	{
		MXViewAutomator automator = MXAutomationManager.findAutomator(view);
		MXRecordingData data = MXRecordingData.parseFromView(view);
		MXPoint first = _points.get(0);
		MXPoint last = _points.get(_points.size() - 1);
		if (_beginSpan > 0) {
			data.actionName = "MotionPinch";
			// Fingers moving apart zoom in: a pinch out.
			data.actionAdditionInfo = _span > _beginSpan ? "out" : "in";
		} else if (Math.hypot(last.x - first.x, last.y - first.y) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
			data.actionName = "MotionPan";
		} else if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
			data.actionName = "longPress";
		} else {
			data.actionName = "MotionTap";
		}
		data.absolutePoints.addAll(_points);
		automator.record(data.actionName, data);
	}

	private static float span(MotionEvent event)
	{
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
