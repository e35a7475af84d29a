/*
 * Starts the example host and checks that its configuration reached the library's shared
 * singletons. It then follows the hotspot window as focus moves: shown over the host, dropped when
 * a library screen takes over, and rebuilt when the host resumes.
 */
package com.peltetia.mexplorer.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.mxhost.HostActivity;
import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXEnum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The example host starts the library from its config asset; the service binds and the hotspot shows. */
public class StartTest extends MXHostTest {

	@Test
	public void hostStartShowsTheHotspotOverHostScreensOnly() {
		HostActivity host = startHost();
		assertNotNull(MXApplicationManager.sharedInstance());
		MXConfigs configs = MXConfigs.sharedInstance();
		assertTrue(configs.isGuessModeEnable());
		assertEquals("1001", configs.getProject().projectId);
		assertEquals(MXEnum.MXTheme.MXThemeDark, configs.getTheme());
		MXHotspot hotspot = MXHotspot.sharedInstance();
		// The hotspot attaches its window to the very host activity that startHost returned.
		assertTrue(hotspot._window.isShowing());
		assertSame(host, hotspot._activity);

		hostController.pause();
		// setup() takes the create-session screen through create, start and resume, and the idle
		// that follows runs pending work before the window is checked.
		ActivityController<MXCreateSessionActivity> create = Robolectric.buildActivity(MXCreateSessionActivity.class).setup();
		idle();
		assertNull(hotspot._window);
		// Back on the library's screen, not recreated: it is the active one, the host's name stays.
		create.pause().resume();
		assertSame(create.get(), MXApplicationManager.sharedInstance().getActiveActivity());
		assertEquals("HostActivity", MXApplicationManager.sharedInstance().getActiveActivitySimpleName());
		hostController.resume();
		idle();
		// _window was null, so the same hotspot instance has built a new window over the resumed
		// host.
		assertTrue(hotspot._window.isShowing());
	}
}
