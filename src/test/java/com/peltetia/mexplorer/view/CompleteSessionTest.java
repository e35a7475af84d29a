package com.peltetia.mexplorer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.editor.MXEditorActivity;
import com.peltetia.mexplorer.hotspot.HotspotHostTest;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXEnum;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** Completing a session from the hotspot's Complete button, against the stub. */
public class CompleteSessionTest extends HotspotHostTest {

	/** A session recorded with two captured screens, stopped, its uploads done. */
	MXSession stoppedSession() {
		MXSession session = startSession();
		tap("Capture");
		tap("Capture");
		tap("Stop");
		waitFor("uploads", () -> quiet() && session.screens.stream().allMatch(s -> s.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted));
		return session;
	}

	@Test
	public void recordedSessionCompletes() throws Exception {
		MXSession session = stoppedSession();
		// A screen whose image upload failed: created on the server, without its image.
		MXScreen uploaded = MXDataManager.sharedInstance().getScreenById(session.screens.get(1).screenId);
		uploaded.status = MXEnum.MXScreenStatus.MXScreenStatusUploaded;
		MXDataManager.sharedInstance().updateScreen(uploaded);
		stubMap("_objects").remove("screen-" + uploaded.serverId + ".png");
		// A voice note on the first screen, still recording at Close: Complete sends it, with its URL.
		MXEditorActivity editor = Robolectric.buildActivity(MXEditorActivity.class, tap("Edit")).setup().get();
		MXScreen noted = session.screens.get(0);
		editor.findViewById(R.id.record_btn).performClick();
		Files.write(new File(noted.getAudioPath()).toPath(), new byte[42]);
		editor.onBackPressed();
		editor.onBackPressed();
		tap("Complete");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MXCompleteSessionProgressDialog);
		poll(session, "success", () -> MXDataManager.sharedInstance().getActiveSession() == null);
		assertEquals("completed", stub.session(session.serverId).getString("status"));
		for (JSONObject screen : stub.screens(session.serverId)) {
			assertTrue(stub.object("screen-" + screen.getString("id") + ".png").length > 0);
		}
		List<MXScreen> screens = MXDataManager.sharedInstance().screensOfSession(session.sessionId);
		for (MXScreen screen : screens) {
			assertEquals(MXEnum.MXScreenStatus.MXScreenStatusCompleted, screen.status);
		}
		assertEquals(screens.size(), stub.screens(session.serverId).size());
		assertEquals(42, stub.object(noted.audioFileName).length);
		assertAudioURL(session, noted);
		assertEquals(MXHotspot.MXHotspotStatus.New, MXHotspot.status);
		poll(session, "polling ends", () -> !lastThread.isAlive());
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		assertEquals("Uploaded Screens: " + screens.size() + " of " + screens.size(), ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
	}

	@Test
	public void failuresOfferRetryAndDiscard() throws Exception {
		MXSession session = stoppedSession();
		// A screen whose sync keeps failing (gone from the server): twelve polls, then a time-out.
		MXScreen screen = MXDataManager.sharedInstance().getScreenById(session.screens.get(0).screenId);
		screen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
		MXDataManager.sharedInstance().updateScreen(screen);
		stubMap("_screens").clear();
		tap("Complete");
		MXAlertDialog timeOut = failure(session, null);
		assertEquals("Request time out. \nDo you want to retry or discard session?", message(timeOut));

		stub.session(session.serverId).put("status", "reviewed");
		timeOut.findViewById(R.id.rightButton).performClick();
		MXAlertDialog reviewed = failure(session, timeOut);
		assertEquals("This session has been changed status to reviewed by other user!", message(reviewed));

		stubMap("_sessions").remove(session.serverId);
		reviewed.findViewById(R.id.rightButton).performClick();
		MXAlertDialog deleted = failure(session, reviewed);
		assertEquals("This session has been deleted by other user!", message(deleted));

		session.duration = 0;
		deleted.findViewById(R.id.rightButton).performClick();
		MXAlertDialog invalid = failure(session, deleted);
		assertEquals("Could not complete session because duration = 0", message(invalid));
		assertNull(MXDataManager.sharedInstance().getSessionById(session.sessionId));
		invalid.findViewById(R.id.leftButton).performClick();
		idle();
		assertNull(MXDataManager.sharedInstance().getActiveSession());
		assertEquals(MXHotspot.MXHotspotStatus.New, MXHotspot.status);
	}

	/** A retry that succeeds reports the success alone, not the earlier failure again. */
	@Test
	public void aRetryAfterAFailureSucceeds() throws Exception {
		MXSession session = stoppedSession();
		stub.session(session.serverId).put("status", "reviewed");
		tap("Complete");
		MXAlertDialog reviewed = failure(session, null);
		stub.session(session.serverId).put("status", "running");
		reviewed.findViewById(R.id.rightButton).performClick();
		poll(session, "success", () -> MXDataManager.sharedInstance().getActiveSession() == null);
		poll(session, "polling ends", () -> !lastThread.isAlive());
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MXCompleteSessionProgressDialog);
	}

	/** The alert that follows the previous one once completion has failed. */
	MXAlertDialog failure(MXSession session, MXAlertDialog previous) throws Exception {
		poll(session, "a failure", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof MXAlertDialog);
		return (MXAlertDialog) ShadowDialog.getLatestDialog();
	}

	Map<?, ?> stubMap(String name) throws Exception {
		Field field = stub.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Map<?, ?>) field.get(stub);
	}

	boolean synced(MXScreen screen) {
		return quiet() && MXDataManager.sharedInstance().getScreenById(screen.screenId).status == MXEnum.MXScreenStatus.MXScreenStatusCompleted;
	}

	/** A renamed screen is sent when another is picked; audio alone is sent by the timer's sync. */
	@Test
	public void editorSyncUploadsTheEditedScreen() throws Exception {
		MXSession session = stoppedSession();
		MXEditorActivity editor = Robolectric.buildActivity(MXEditorActivity.class, tap("Edit")).setup().get();
		// The sync timer (first run after 5 s) is stopped; its task is run by hand.
		Field timer = MXEditorActivity.class.getDeclaredField("_autoUpdateScreenTimer");
		Field task = MXEditorActivity.class.getDeclaredField("_autoUpdateScreenTask");
		timer.setAccessible(true);
		task.setAccessible(true);
		((Timer) timer.get(editor)).cancel();
		MXScreen first = session.screens.get(0), second = session.screens.get(1);
		editor.onScreenNameChanged(null, 0, "Edited");
		editor.selectScreenAt(null, 1, false);
		waitFor("sync", () -> synced(first));
		assertTrue(stub.screens(session.serverId).stream().anyMatch(s -> s.optString("name").equals("Edited")));

		View record = editor.findViewById(R.id.record_btn);
		record.performClick();
		// The stop tap acts once the recorder's first tick has told the view it records.
		waitFor("recording", () -> ((TextView) editor.findViewById(R.id.tv_clock)).getText().toString().equals("00:01"));
		// What the microphone would have written.
		Files.write(new File(second.getAudioPath()).toPath(), new byte[99]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getAudioPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		record.performClick();
		((TimerTask) task.get(editor)).run();
		waitFor("sync", () -> synced(second) && stub.object(second.audioFileName) != null);
		assertEquals(99, stub.object(second.audioFileName).length);
		assertAudioURL(session, second);

		// A new take, stopped by picking another screen.
		editor.findViewById(R.id.clear_record_btn).performClick();
		record.performClick();
		Files.write(new File(second.getAudioPath()).toPath(), new byte[55]);
		editor.selectScreenAt(null, 0, false);
		waitFor("sync", () -> synced(second) && stub.object(second.audioFileName).length == 55);
	}

	/** The server's screen holds the URL its audio was stored under. */
	void assertAudioURL(MXSession session, MXScreen screen) {
		MXScreen stored = MXDataManager.sharedInstance().getScreenById(screen.screenId);
		JSONObject server = stub.screens(session.serverId).stream().filter(s -> s.optString("id").equals(stored.serverId)).findFirst().get();
		assertTrue(stored.audioFileURL.endsWith(screen.audioFileName));
		assertEquals(stored.audioFileURL, server.optString("audio_url"));
	}

	static String message(MXAlertDialog alert) {
		return ((TextView) alert.findViewById(R.id.messageTextView)).getText().toString();
	}

	/** True when no connection runs. */
	static boolean quiet() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("Connection"));
	}

	/** The thread of MXSession.completeSession, while it sleeps between polls. */
	static Thread pollingThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			String stack = java.util.Arrays.toString(entry.getValue());
			if (stack.contains("java.lang.Thread.sleep") && stack.contains(MXSession.class.getName() + "$")) {
				return entry.getKey();
			}
		}
		return null;
	}

	Thread lastThread;
	int lastPoke;

	/** Idles until done; once a poll's replies are in, wakes the completion thread from its 10 s sleep for the next poll. */
	void poll(MXSession session, String what, BooleanSupplier done) throws Exception {
		Field counter = MXSession.class.getDeclaredField("completeCounter");
		counter.setAccessible(true);
		waitFor(what, () -> {
			if (quiet()) {
				idle();
				Thread thread = pollingThread();
				int count;
				try {
					count = counter.getInt(session);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
				if (quiet() && thread != null && (thread != lastThread || count != lastPoke)) {
					lastThread = thread;
					lastPoke = count;
					thread.interrupt();
				}
			}
			return done.getAsBoolean();
		});
	}
}
