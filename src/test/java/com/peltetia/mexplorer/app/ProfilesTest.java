/*
 * Opens MXCreateSessionActivity with stored credentials and a time type for project 1001, then
 * moves from its session fragment to the profiles fragment by the right button and back by the
 * left. Edits are checked in MXConfigs as soon as they happen: the regular profile's toggle and
 * the game profile's wheel-picked duration. The fragment is then reopened and must show the saved
 * values and the tab that was selected. openProfiles() and back() each assert which fragment is
 * resumed, so a failed navigation shows up at the step that caused it.
 */
package com.peltetia.mexplorer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.fragment.MXProfilesFragment;
import com.peltetia.mexplorer.app.fragment.MXSessionFragment;
import com.peltetia.mexplorer.libs.wheel.MXWheelView;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXTimeType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** MXProfilesFragment, opened from the session screen: a changed setting is saved and read back. */
public class ProfilesTest extends MXHostTest {

	MXCreateSessionActivity activity;

	/**
	 * Right button leads from the session screen to the profiles list; the list is returned so the
	 * caller can read its groups and rows.
	 */
	ExpandableListView openProfiles() {
		activity.getRightButton().performClick();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("MXProfilesFragment").isResumed());
		return activity.findViewById(R.id.listView);
	}

	/**
	 * Left button returns to the session fragment.
	 */
	void back() {
		activity.getLeftButton().performClick();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("MXSessionFragment").isResumed());
	}

	@Test
	public void changedSettingsAreSavedAndReadBack() {
		MXConfigs configs = MXConfigs.sharedInstance();
		configs.setqTestUsername("tester@example.com");
		configs.setqTestPassword("tester");
		// Requests go to the test's stub server.
		configs.seteXplorerHost(stub.baseUrl());
		MXTimeType timeType = new MXTimeType();
		timeType.timeTypeId = "tt-1001-1";
		timeType.projectId = "1001";
		startHost();
		MXDataManager.sharedInstance().insertTimeType(timeType);
		// Stored credentials and a project with its settings lead straight to the session screen.
		activity = Robolectric.buildActivity(MXCreateSessionActivity.class).setup().get();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag(MXSessionFragment.class.getSimpleName()).isResumed());

		ExpandableListView list = openProfiles();
		// The regular profile shows three groups.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// Row 1 holds the update-on-touch toggle: the click saves at once, turning only that flag
		// off while capture and update-on-stop stay on.
		list.getChildAt(1).findViewById(R.id.toggleButton).performClick();
		MXProfile regular = configs.getProfile("MX_PROFILE_REGULAR_NAME");
		assertFalse(regular.isUpdateScreenOnTouch());
		assertTrue(regular.isCaptureUserAction() && regular.isUpdateScreenOnStop());

		// The game tab swaps the list to the game profile's single group.
		activity.findViewById(R.id.tabGame).performClick();
		idle();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// Clicking the row opens the wheel in frame2; advancing the main looper by 100 ms lets
		// delayed work posted by the click run before the wheel's height is read.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MXWheelView wheel = activity.findViewById(R.id.wheelView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame2).getVisibility());
		// Drag the wheel up by three rows: 10 s becomes 13 s.
		float row = wheel.getHeight() / 5f, y = wheel.getHeight() / 2f;
		// All three events share down time t so the wheel sees one gesture. A row is taken as a
		// fifth of the wheel's height, so moving from the middle to y - 3 * row scrolls three
		// items.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y - 3 * row, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y - 3 * row, 0));
		idle();
		// The profile stores milliseconds, so 13 s is 13000, and picking a value also makes the
		// game profile the selected one.
		assertEquals(13000, configs.getProfile("MX_PROFILE_GAME_NAME").getCaptureScreenDuration());
		assertEquals("MX_PROFILE_GAME_NAME", configs.getSelectedProfileName());

		back();
		list = openProfiles();
		// Reopening keeps the game tab selected.
		assertTrue(activity.findViewById(R.id.tabGame).isSelected());
		// The row shows seconds: 13000 ms reads as 13.
		assertEquals("13", ((TextView) list.getChildAt(0).findViewById(R.id.propertyValue)).getText().toString());
		// Returning to the auto tab selects the regular profile again, and its row 1 toggle still
		// shows the change made at the start.
		activity.findViewById(R.id.tabAuto).performClick();
		idle();
		assertFalse(((android.widget.Checkable) list.getChildAt(1).findViewById(R.id.toggleButton)).isChecked());
		assertEquals("MX_PROFILE_REGULAR_NAME", configs.getSelectedProfileName());
	}
}
