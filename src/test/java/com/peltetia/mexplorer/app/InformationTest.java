/*
 * Drives MXInformationActivity through three states held in the shared MXConfigs and MXDataManager
 * singletons, and checks the group list and the logout button in each. groups() builds a new
 * activity on every call and stores it in info, so each check sees the state as it was just set,
 * and logoutVisibility() and the clicks act on that newest activity. The test's steps must stay in
 * this order: no credentials, then credentials with a running session, then credentials without a
 * session, then logout through the confirmation dialog.
 */
package com.peltetia.mexplorer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** MXInformationActivity: the groups for the state at hand, and logout through the service. */
public class InformationTest extends MXHostTest {

	/**
	 * Replaced on every groups() call, so it always holds the latest activity.
	 */
	MXInformationActivity info;

	/** The group names shown, leaving out location, which depends on a position fix. */
	List<String> groups() {
		// A fresh activity per call means the list reflects whatever credentials and active
		// session were set just before it.
		info = Robolectric.buildActivity(MXInformationActivity.class).setup().get();
		idle();
		ExpandableListAdapter adapter = ((ExpandableListView) info.findViewById(R.id.listView)).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Each group is a Pair whose first element holds the title, and only the word before
			// the first space is kept: a title such as "SYSTEM info" becomes "SYSTEM".
			String name = ((Pair<?, ?>) adapter.getGroup(i)).first.toString();
			if (!name.startsWith("LOCATION")) {
				names.add(name.split(" ")[0]);
			}
		}
		return names;
	}

	int logoutVisibility() {
		// Reads from the activity built by the last groups() call, so groups() must run first.
		return info.findViewById(R.id.logoutButton).getVisibility();
	}

	@Test
	public void groupsFollowTheStateAndLogoutClearsCredentials() {
		startHost();
		MXConfigs configs = MXConfigs.sharedInstance();
		// With nothing stored there are no USER or SESSION groups.
		assertEquals("[APPLICATION, SYSTEM, NETWORK]", groups().toString());
		ExpandableListAdapter adapter = ((ExpandableListView) info.findViewById(R.id.listView)).getExpandableListAdapter();
		// Child 1 of group 0, which is APPLICATION while no user group leads the list, must be the
		// version row.
		assertEquals(new Pair<String, String>("App Version", "1.0"), adapter.getChild(0, 1));
		// Logout stays hidden without credentials.
		assertEquals(View.INVISIBLE, logoutVisibility());

		configs.setqTestUsername("tester@example.com");
		configs.setqTestPassword("tester");
		configs.setToken("token");
		MXSession session = new MXSession();
		session.title = "Running";
		session.screens = new ArrayList<MXScreen>();
		session.screens.add(new MXScreen());
		MXDataManager.sharedInstance().setActiveSession(session);
		// Credentials add USER and a running session adds SESSION ahead of the rest, and logout
		// stays hidden while that session is active.
		assertEquals("[USER, SESSION, APPLICATION, SYSTEM, NETWORK]", groups().toString());
		assertEquals(View.INVISIBLE, logoutVisibility());

		MXDataManager.sharedInstance().setActiveSession(null);
		assertEquals("[USER, APPLICATION, SYSTEM, NETWORK]", groups().toString());
		// With credentials but no active session, logout becomes visible.
		assertEquals(View.VISIBLE, logoutVisibility());
		info.findViewById(R.id.logoutButton).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's right button confirms; after it the activity is finishing and credentials,
		// password and project are all gone.
		dialog.findViewById(R.id.rightButton).performClick();
		idle();
		assertTrue(info.isFinishing());
		assertFalse(configs.hasCredentials());
		assertNull(configs.getqTestPassword());
		assertNull(configs.getProject());
	}
}
