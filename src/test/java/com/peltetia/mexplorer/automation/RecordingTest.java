/*
 * Runs the example HostActivity under a recording session and checks which annotations each kind
 * of input leaves on the session's screens and in the annotation table. record() hands a session
 * to MXService the way the session screen does and waits until MXDataManager reports it active.
 * touch() and fingers() then feed MotionEvents through the activity, and actions() and stored()
 * read the descriptions back from memory and from the database. Graphics run in native mode so
 * screenshots and bitmap comparison work on real pixels, and the touch listener's static down time
 * is reset before each test.
 */
package com.peltetia.mexplorer.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.example.mxhost.HostActivity;
import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.automation.web.MXWebViewRecorder;
import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXMessage;
import com.peltetia.mexplorer.util.MXUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recording the example host: its views' actions become annotations on screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest extends MXHostTest {

	/**
	 * Set by each test from startHost().
	 */
	HostActivity host;

	/** A gesture is told from the parents' copies of its down event by its down time, kept in a static. */
	@Before
	public void forgetTheLastGesture() {
		// Without this reset a down time left by an earlier test would still be held when the next
		// test's first gesture arrives.
		MXTouchListener._downTime = 0;
	}

	/**
	 * A new session handed to the service as MXSessionFragment does: shared, then message 3. First
	 * the capture that the host's resume scheduled has found no session, so the first screen is
	 * the first action's.
	 */
	MXSession record() throws Exception {
		// Waits for the log line showing that capture has already run and failed; without the wait
		// it could land after the session is set and take a screen of its own.
		waitFor("the resume's capture", () -> ShadowLog.getLogsForTag("MX.Automator").stream()
				.anyMatch(log -> log.msg.contains("Could not take screenshot because active session is NULL")));
		MXSession session = MXSession.sessionWithProjectId("1001", "Recording", "");
		// The message sent below carries only its what code, so the session must be in the shared
		// reference before it goes out.
		MXShareReference.sharedInstance().setSharedObject(session);
		// A one-element array, because the anonymous connection can only write into a captured
		// variable through an effectively final reference.
		IBinder[] binder = new IBinder[1];
		host.bindService(new Intent(host, MXService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding completes asynchronously; this polls until onServiceConnected has stored the
		// binder.
		waitFor("the service", () -> binder[0] != null);
		new Messenger(binder[0]).send(Message.obtain(null, MXMessage.MSG_SESSION_ACTIVITY_CREATE));
		// An identity check: the active session must be this very object, so later assertions on
		// session.screens see what the recorder added.
		waitFor("the session", () -> MXDataManager.sharedInstance().getActiveSession() == session);
		return session;
	}

	/** A finger down on the view's centre, moved by dy in steps, then up. */
	void touch(View view, float dy) {
		// Events go to the activity's dispatchTouchEvent, not to the view, so they pass down the
		// hierarchy as a real touch would and reach whatever the recorder hooked on the way.
		Rect rect = MXUtils.getRectInScreen(view);
		float x = rect.exactCenterX(), y = rect.exactCenterY();
		long t = SystemClock.uptimeMillis();
		host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// With dy 0 no move is sent and the gesture is a tap; otherwise five moves 20 ms apart
		// cover dy in fifths, e.g. dy -100 steps to y-20, y-40 and on to y-100.
		for (int i = 1; dy != 0 && i <= 5; i++)
			host.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		// The finger lifts 150 ms after the down, far shorter than the 900 ms hold the long-press
		// test uses.
		host.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Advances the main looper by two seconds so delayed work posted by the gesture has run
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Flattens descriptions in screen order, then action order within each screen.
	 */
	static List<String> actions(MXSession session) {
		List<String> list = new ArrayList<>();
		for (MXScreen screen : session.screens)
			for (MXAnnotation action : screen.actions)
				list.add(action.description);
		return list;
	}

	static List<String> stored() {
		// A new data source is opened and closed around each read, which returns every annotation
		// in the table, whatever its session.
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		List<String> list = new ArrayList<>();
		for (MXAnnotation action : dataSource.all())
			list.add(action.description);
		dataSource.close();
		return list;
	}

	@Test
	public void tapOnTheHostButtonIsRecordedOnANewScreenWithItsScreenshot() throws Exception {
		host = startHost();
		MXSession session = record();
		touch(host.button, 0);
		assertEquals("Hello", host.textField.getText().toString());   // the host's listener still runs
		// The tap made the first screen, since the resume's capture found no session.
		assertEquals(1, session.screens.size());
		MXScreen screen = session.screens.get(0);
		assertEquals("HostActivity", screen.name);
		assertEquals(Arrays.asList("Tap on Say hello Button"), actions(session));   // setText is not typing
		assertEquals(MXAnnotationType.Tap, screen.actions.get(0).type);
		assertEquals(Arrays.asList("Tap on Say hello Button"), stored());
		// The screenshot is written after the tap, so the test polls until the file has content.
		waitFor("the screenshot", () -> new File(screen.getScreenShotPath()).length() > 0);
		// A view the host shows later is hooked too.
		Button later = new Button(host);
		later.setText("Later");
		((ViewGroup) host.button.getParent()).addView(later, 0);
		// Lets the added view be laid out before it is touched.
		idle();
		touch(later, 0);
		assertEquals("Tap on Later Button", actions(session).get(1));
	}

	@Test
	public void anActivityChangeTakesANewScreen() throws Exception {
		host = startHost();
		MXSession session = record();
		// Pausing and resuming the activity is enough to add a screen without any touch.
		hostController.pause().resume();
		waitFor("the screen", () -> session.screens.size() == 1);
		assertEquals("HostActivity", session.screens.get(0).name);
	}

	@Test
	public void typingTwiceKeepsOneTextActionWithTheLastText() throws Exception {
		host = startHost();
		MXSession session = record();
		touch(host.textField, 0);
		// Two appends after the tap produce one text action holding "Bob", not one for "Bo" and
		// another for "b".
		host.textField.getText().append("Bo");
		host.textField.getText().append("b");
		assertEquals(Arrays.asList("Tap on EditText", "InputText Bob on EditText"), actions(session));
		// The database holds the same actions in the same order.
		assertEquals(actions(session), stored());
		// Text the app sets is not recorded; another action ends the run.
		host.textField.setText("Hi");
		// The checkbox tap ends the text run, so the next append starts a new text action; its
		// text "Hi!" shows that setText left no action of its own but its text is the base for
		// what follows.
		touch(host.checkBox, 0);
		host.textField.getText().append("!");
		assertEquals(Arrays.asList("Tap on EditText", "InputText Bob on EditText", "CheckOn Remember me CheckBox",
				"InputText Hi! on EditText"), actions(session));
	}

	@Test
	public void checkingTheBoxRecordsACheckWithItsState() throws Exception {
		host = startHost();
		MXSession session = record();
		touch(host.checkBox, 0);
		// The first tap checks the box and the second unchecks it, each recorded with its
		// resulting state.
		touch(host.checkBox, 0);
		assertEquals(Arrays.asList("CheckOn Remember me CheckBox", "CheckOff Remember me CheckBox"), actions(session));
		MXScreen last = session.getLastScreen();
		// The last action's type must match its description.
		assertEquals(MXAnnotationType.CheckOff, last.actions.get(last.actions.size() - 1).type);
	}

	@Test
	public void scrollingTheListRecordsAPanWithItsDirection() throws Exception {
		host = startHost();
		MXSession session = record();
		// Moving the finger up by 100 scrolls the list forward and is recorded as PanUp; the next
		// line confirms the list really scrolled.
		touch(host.listView, -100);
		assertTrue(host.listView.getFirstVisiblePosition() > 0);
		touch(host.listView, 100);
		assertEquals(Arrays.asList("PanUp on ListView", "PanDown on ListView"), actions(session));
		touch(host.listView, 0);   // a tap on a row is an item click
		assertEquals("Tap on Item 1 TextView", actions(session).get(2));
	}

	@Test
	public void aLongPressAndAPinchAreTold() throws Exception {
		host = startHost();
		MXSession session = record();
		Rect rect = MXUtils.getRectInScreen(host.button);
		long t = SystemClock.uptimeMillis();
		// Down and up 900 ms apart by event time with no move: recorded as LongPress rather than
		// Tap.
		host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		host.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		idle();
		// A later down time keeps the pinch from being taken for part of the long press.
		t += 1000;
		int y = MXUtils.getRectInScreen(host.listView).centerY();
		fingers(MotionEvent.ACTION_DOWN, t, y, 100);
		// The second pointer comes down at index 1, encoded by shifting the index into the action;
		// the two fingers start 20 apart at x 100 and 120.
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, y, 100, 120);
		// The fingers spread to 60 and 200, 140 apart; the widening gap is recorded as PinchOut.
		fingers(MotionEvent.ACTION_MOVE, t, y, 60, 200);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, y, 60, 200);
		// Only the first finger is left for the final up.
		fingers(MotionEvent.ACTION_UP, t, y, 60);
		idle();
		// (the list takes the two fingers for a click on its row too)
		assertEquals(Arrays.asList("LongPress on Say hello Button", "PinchOut on ListView"), actions(session).subList(0, 2));
	}

	/** One event of fingers on a row at y, at the given x. */
	void fingers(int action, long downTime, int y, int... xs) {
		// Pointer ids equal array positions and every finger shares the same y.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		// Every event in a gesture uses the same down time and an event time 50 ms later; the
		// trailing arguments are meta and button state 0, precision 1 on both axes, then device,
		// edge flags, source and flags all 0.
		host.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void stringsFromTheWebPageBecomeActions() throws Exception {
		host = startHost();
		MXSession session = record();
		// The WebViewClient set on host.webView is called by hand here, since no page really
		// loads.
		WebViewClient client = shadowOf(host.webView).getWebViewClient();
		client.onPageFinished(host.webView, "about:blank");
		// After the page finishes, the last URL loaded into the view must mention registerEvents.
		assertTrue(shadowOf(host.webView).getLastLoadedUrl().contains("registerEvents"));
		// The object registered under qNative is the recorder; sendData is called directly, as the
		// page's script would.
		MXWebViewRecorder recorder = (MXWebViewRecorder) shadowOf(host.webView).getJavascriptInterface("qNative");
		// Two points moving from clientY 90 to 10, an upward drag.
		String moved = "{\"action\":\"onMoved\",\"extra\":{\"points\":[{\"clientX\":50,\"clientY\":90},{\"clientX\":50,\"clientY\":10}]}}";
		recorder.sendData("{\"action\":\"onTouched\",\"extra\":{\"ctrlType\":0,\"name\":\"Web button\",\"value\":\"\","
				+ "\"points\":[{\"clientX\":50,\"clientY\":30}]}}");
		recorder.sendData(moved);
		// Of the three moves sent, the list keeps two PanUp entries, one on each side of the
		// PinchOut recorded for this scale change from 1 to 2.
		client.onScaleChanged(host.webView, 1f, 2f);
		recorder.sendData(moved);
		recorder.sendData(moved);
		// An unknown action name adds nothing to the list.
		recorder.sendData("{\"action\":\"bogus\",\"extra\":{}}");
		// ctrlType 3 with value "true" becomes "ChangeValue Agree CheckBox to true".
		recorder.sendData("{\"action\":\"onChanged\",\"extra\":{\"ctrlType\":3,\"name\":\"Agree\",\"value\":\"true\","
				+ "\"points\":[{\"clientX\":5,\"clientY\":5}]}}");
		// With no ctrlType or value this touch is recorded as "Tap on Here", not under its name
		// "x".
		recorder.sendData("{\"action\":\"onTouched\",\"extra\":{\"name\":\"x\",\"points\":[{\"clientX\":5,\"clientY\":5}]}}");
		// A closed alert becomes the seventh action, of type Note, holding the alert's message.
		shadowOf(host.webView).getWebChromeClient().onJsAlert(host.webView, "about:blank", "Hi", null);
		idle();
		assertEquals(Arrays.asList("Tap on Web button Button", "PanUp on WebView", "PinchOut on WebView",
				"PanUp on WebView", "ChangeValue Agree CheckBox to true", "Tap on Here", "Closed alert dialog\nmessage: Hi"),
				actions(session));
		assertEquals(MXAnnotationType.Note, session.getLastScreen().actions.get(6).type);
	}

	@Test
	public void blackAndWhiteScreensDifferWholly() {
		Bitmap black = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		white.eraseColor(Color.WHITE);
		// The value counts how much the two bitmaps differ, so black against white gives 100,
		// within 0.01.
		assertEquals(100f, MXDrawUtils.bitmapSimilarPercent(black, white), 0.01f);
	}

	/** The Manual profile records no action; an activity change still takes a screen. */
	@Test
	public void theManualProfileTakesScreensButNoActions() throws Exception {
		host = startHost();
		MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_MANUAL_NAME");
		MXSession session = record();
		touch(host.button, 0);
		// The tap under the Manual profile did not even create a screen.
		assertEquals(0, session.screens.size());
		hostController.pause().resume();
		waitFor("the screen", () -> session.screens.size() == 1);
		// The sum is zero only if both the session in memory and the table hold no actions.
		assertEquals(0, actions(session).size() + stored().size());
	}

	@Test
	public void nothingIsRecordedWithoutARecordingSessionOrWithCaptureOff() throws Exception {
		host = startHost();
		// A touch before any session exists must leave nothing.
		touch(host.button, 0);
		MXSession stopped = record();
		// After stopRecording that session records nothing further.
		stopped.stopRecording();
		touch(host.checkBox, 0);
		MXProfile profile = MXConfigs.sharedInstance().getSelectedProfile();
		profile.setCaptureUserAction(false);
		// Capture is switched off and saved before the second record() creates its session.
		MXConfigs.sharedInstance().saveProfile(profile);
		MXSession off = record();
		touch(host.button, 0);
		touch(host.checkBox, 0);
		host.textField.getText().append("x");
		// Neither session got a screen, and nothing reached the table.
		assertEquals(0, stopped.screens.size() + off.screens.size());
		assertEquals(0, stored().size());
	}
}
