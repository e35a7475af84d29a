package com.peltetia.mexplorer.hotspot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Drives the hotspot over the example host: its buttons, and a session started through them. */
public abstract class HotspotHostTest extends MXHostTest {

	/** Opens the buttons unless shown, taps the one with the word; returns the activity it started, if any. */
	protected static Intent tap(String word) {
		MXHotspot hotspot = MXHotspot.sharedInstance();
		Activity activity = hotspot._activity;
		if (hotspot._buttonView.getChildCount() == 0) {
			hotspot._spotView.performClick();
		}
		for (int i = 0; i < hotspot._buttonView.getChildCount(); i++) {
			if (((Button) hotspot._buttonView.getChildAt(i)).getText().toString().equals(word)) {
				hotspot._buttonView.getChildAt(i).performClick();
				idle();
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		fail("no hotspot button " + word + " among " + words());
		return null;
	}

	/** The words of the hotspot buttons shown. */
	protected static String words() {
		MXHotspot hotspot = MXHotspot.sharedInstance();
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < hotspot._buttonView.getChildCount(); i++) {
			words.append(' ').append(((Button) hotspot._buttonView.getChildAt(i)).getText());
		}
		return words.toString().trim();
	}

	/** From the host's New button: guest login, the first project, a new session; returned once recording. */
	protected MXSession startSession() {
		startHost();
		Intent intent = tap("New");
		hostController.pause();
		ActivityController<MXCreateSessionActivity> create = Robolectric.buildActivity(MXCreateSessionActivity.class, intent).setup();
		idle();
		MXCreateSessionActivity activity = create.get();
		activity.findViewById(R.id.guestButton).performClick();
		((EditText) activity.findViewById(R.id.guestNameEditText)).setText("Tess");
		activity.findViewById(R.id.loginBtn).performClick();
		waitFor("projects", () -> {
			ListView list = (ListView) activity.findViewById(R.id.projectList);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		((ListView) activity.findViewById(R.id.projectList)).performItemClick(null, 0, 0);
		waitFor("the session screen", () -> activity.findViewById(R.id.createButton) != null);
		activity.findViewById(R.id.tabCreateNew).performClick();
		((EditText) activity.findViewById(R.id.titleEditText)).setText("Hotspot session");
		activity.findViewById(R.id.createButton).performClick();
		waitFor("the session created", activity::isFinishing);
		create.pause().stop().destroy();
		hostController.resume();
		waitFor("recording", () -> MXDataManager.sharedInstance().getActiveSession() != null);
		// The resumed host's screen, if the profile takes one, is due about a second later: its timers first run out.
		waitFor("the capture timers", () -> timer(MXApplicationManager.sharedInstance(), "_captureTimer") == null
				&& timer(MXRecorderManager.sharedInstance(), "_autoCaptureNewScreenTimer") == null);
		return MXDataManager.sharedInstance().getActiveSession();
	}

	static Object timer(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
