/*
 * Builds the splash activity through create and start, then checks that its main view already
 * carries an 800 ms alpha fade and that the activity is not finishing yet. After resume, visible
 * and an idle of the main looper, the fade has ended and the activity is finishing.
 */
package com.peltetia.mexplorer.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXFlashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The splash starts an 800 ms fade when it starts and finishes once the fade has run. */
public class FlashTest extends MXHostTest {

	@Test
	public void splashFadesAndFinishes() {
		ActivityController<MXFlashActivity> controller = Robolectric.buildActivity(MXFlashActivity.class).create().start();
		MXFlashActivity flash = controller.get();
		Animation fade = flash.findViewById(R.id.mainView).getAnimation();
		assertTrue(fade instanceof AlphaAnimation);
		assertEquals(800, fade.getDuration());
		assertFalse(flash.isFinishing());
		controller.resume().visible();
		idle();
		assertTrue(fade.hasEnded());
		assertTrue(flash.isFinishing());
	}
}
