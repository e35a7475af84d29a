/*
 * Walks the hotspot through its session states and checks the buttons each state shows and the
 * activity each button starts. With no session, clicking the spot toggles New and Info. A
 * recording session shows Stop, Capture and More, and More swaps them for Edit and Info. Once
 * stopped, the clock turns grey and shows the session's duration, and the spot then offers Edit,
 * Complete and Info. Each button's target is read from the intent that tap() returns.
 */
package com.peltetia.mexplorer.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXInformationActivity;
import com.peltetia.mexplorer.editor.MXEditorActivity;
import com.peltetia.mexplorer.model.MXSession;

import org.junit.Test;

/** The hotspot buttons of each session state and where each leads. */
public class HotspotButtonsTest extends HotspotHostTest {

	@Test
	public void withoutSessionNewAndInfoOpenTheirScreens() {
		startHost();
		MXHotspot hotspot = MXHotspot.sharedInstance();
		hotspot._spotView.performClick();
		assertEquals("New Info", words());
		// A second click on the spot hides the buttons again, leaving no words.
		hotspot._spotView.performClick();
		assertEquals("", words());
		assertEquals(MXCreateSessionActivity.class.getName(), tap("New").getComponent().getClassName());
		assertEquals(MXInformationActivity.class.getName(), tap("Info").getComponent().getClassName());
	}

	@Test
	public void recordingThenStoppingButtons() {
		MXSession session = startSession();
		MXHotspot hotspot = MXHotspot.sharedInstance();
		hotspot._spotView.performClick();
		assertEquals("Stop Capture More", words());
		assertEquals(View.VISIBLE, hotspot._spotView._clockText.getVisibility());
		int screens = session.screens.size();
		tap("Capture");
		assertEquals(screens + 1, session.screens.size());
		tap("More");
		assertEquals("Edit Info", words());
		assertEquals(MXEditorActivity.class.getName(), tap("Edit").getComponent().getClassName());
		tap("More");
		assertEquals(MXInformationActivity.class.getName(), tap("Info").getComponent().getClassName());

		// Stop starts no activity, so tap() returns null.
		assertNull(tap("Stop"));
		assertFalse(session.isRecording());
		assertEquals(MXHotspot.MXHotspotStatus.Stopping, MXHotspot.status);
		assertEquals(Color.GRAY, hotspot._spotView._clockText.getCurrentTextColor());
		int duration = session.duration;
		assertTrue(duration > 0);
		// The duration is in seconds and shown as hh:mm:ss; for example, 3725 reads "01:02:05".
		assertEquals(String.format("%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60), hotspot._spotView._clockText.getText().toString());
		hotspot._spotView.performClick();
		assertEquals("Edit Complete Info", words());
		assertEquals(MXEditorActivity.class.getName(), tap("Edit").getComponent().getClassName());
	}
}
