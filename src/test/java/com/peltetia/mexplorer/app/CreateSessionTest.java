/*
 * Drives MXCreateSessionActivity on top of HostActivity against the stub server: logging in,
 * choosing a project, and creating or resuming a session. It then checks the state left in
 * MXConfigs, MXDataManager, MXHotspot and the stub's stored sessions. The helpers type, click and
 * pick act on views, and the last two idle the main looper so posted work runs. list and alert
 * poll with waitFor, because server replies come back on network threads. Counts, ids such as 1001
 * and 2001, and messages are what the stub serves for these accounts.
 */
package com.peltetia.mexplorer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.fragment.MXProfilesFragment;
import com.peltetia.mexplorer.app.fragment.MXProjectSelectionFragment;
import com.peltetia.mexplorer.app.fragment.MXSessionFragment;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.connection.MXGetProjectPermissionConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.util.MXEnum;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** MXCreateSessionActivity in the example host: login, project selection and starting a session. */
public class CreateSessionTest extends MXHostTest {

	/**
	 * Set by open; failedLoginKeepsGuestModeOff builds its activity without it.
	 */
	ActivityController<MXCreateSessionActivity> controller;
	MXCreateSessionActivity activity;

	MXCreateSessionActivity open() {
		// The host activity is started first, and its queued work is idled, before the library's
		// screen is built over it.
		startHost();
		controller = Robolectric.buildActivity(MXCreateSessionActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	boolean shows(Class<?> fragmentClass) {
		// Fragments are found by their class's simple name as tag. isResumed leaves out one that
		// is still in the manager but no longer on screen.
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
		return fragment != null && fragment.isResumed();
	}

	/** The list of the fragment once it holds rows. */
	ListView list(Class<?> fragmentClass, int id) {
		// Both the fragment and rows are waited for, since the list can be shown empty before the
		// server reply fills it.
		waitFor(fragmentClass.getSimpleName(), () -> shows(fragmentClass)
				&& ((ListView) activity.findViewById(id)).getAdapter().getCount() > 0);
		return activity.findViewById(id);
	}

	void pick(ListView list, int position) {
		// getView builds a fresh row with no recycled view; the click carries the position and id
		// 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	/** The message of the alert the latest network reply showed. */
	String alert() {
		// The dialog must be showing and hold messageTextView, so another kind of dialog does not
		// match.
		waitFor("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString();
		// Pressing the right button closes the dialog, so isShowing turns false and a later
		// alert() waits for a new one instead of matching this one.
		dialog.findViewById(R.id.rightButton).performClick();
		idle();
		return message;
	}

	void login(String username, String password) {
		type(R.id.qTestUserEditText, username);
		type(R.id.qTestPassEditText, password);
		// click idles only once, and the login reply comes later, so callers follow with list or
		// alert to wait for it.
		click(R.id.loginBtn);
	}

	@Test
	public void normalLoginReachesProjectSelection() {
		open();
		login("tester@example.com", "tester");
		ListView projects = list(MXProjectSelectionFragment.class, R.id.projectList);
		assertEquals(3, projects.getAdapter().getCount());
		MXConfigs configs = MXConfigs.sharedInstance();
		assertTrue(configs.hasCredentials());
		// A successful login also stores the stub's URL as the eXplorer host.
		assertEquals(stub.baseUrl(), configs.geteXplorerHost());
		assertEquals("tester@example.com", configs.getqTestUsername());
		assertEquals(MXEnum.MXLoginMode.MXLoginModeNormal, configs.getLoginMode());
	}

	@Test
	public void loginFormRulesAndFailure() {
		open();
		View button = activity.findViewById(R.id.loginBtn);
		type(R.id.qTestUserEditText, "tester@example.com");
		type(R.id.qTestPassEditText, "");
		// In normal mode the button needs both a username and a password; in guest mode, after the
		// guest button, it needs the guest name.
		assertFalse(button.isEnabled());
		type(R.id.qTestPassEditText, "wrong");
		assertTrue(button.isEnabled());
		type(R.id.qTestUserEditText, "");
		assertFalse(button.isEnabled());
		click(R.id.guestButton);
		type(R.id.guestNameEditText, "");
		assertFalse(button.isEnabled());
		type(R.id.guestNameEditText, "Guest");
		assertTrue(button.isEnabled());
		// Switches back to the normal form before the failing login.
		click(R.id.qTestButton);

		login("tester@example.com", "wrong");
		assertEquals("Invalid username or password", alert());
		// After the failure the form can be used again, and no credentials are kept.
		assertTrue(button.isEnabled());
		assertTrue(activity.findViewById(R.id.guestButton).isEnabled());
		assertFalse(shows(MXProjectSelectionFragment.class));
		assertFalse(MXConfigs.sharedInstance().hasCredentials());
	}

	/** With guest mode off, a failed login leaves the guest choice off. */
	@Test
	public void failedLoginKeepsGuestModeOff() {
		startHost();
		// Guest mode is turned off before the activity is built, so the activity starts with it
		// off.
		MXConfigs.sharedInstance().setGuessModeEnable(false);
		activity = Robolectric.buildActivity(MXCreateSessionActivity.class).setup().get();
		login("tester@example.com", "wrong");
		assertEquals("Invalid username or password", alert());
		assertTrue(activity.findViewById(R.id.loginBtn).isEnabled());
		assertFalse(activity.findViewById(R.id.guestButton).isEnabled());
	}

	/** Guest login sends the default account; the session it creates carries the tester name. */
	@Test
	public void guestLoginCreatesSessionThatRecords() throws Exception {
		open();
		click(R.id.guestButton);
		// Choosing guest mode fills the username with the default guest account.
		assertEquals("guest@example.com", ((TextView) activity.findViewById(R.id.qTestUserEditText)).getText().toString());
		type(R.id.guestNameEditText, "Guest Tester");
		click(R.id.loginBtn);
		pick(list(MXProjectSelectionFragment.class, R.id.projectList), 0);
		list(MXSessionFragment.class, R.id.plannedSessionList);
		assertEquals(MXEnum.MXLoginMode.MXLoginModeGuess, MXConfigs.sharedInstance().getLoginMode());

		click(R.id.tabCreateNew);
		assertFalse(activity.findViewById(R.id.createButton).isEnabled());
		type(R.id.titleEditText, "My session");
		type(R.id.descriptionEditText, "Desc");
		click(R.id.createButton);
		// The session comes from the server's reply and is started afterwards, so its arrival is
		// waited for.
		waitFor("the service's active session", () -> MXDataManager.sharedInstance().getActiveSession() != null);
		assertTrue(activity.isFinishing());
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		assertEquals("My session", session.title);
		assertEquals(MXHotspot.MXHotspotStatus.Recording, MXHotspot.status);
		MXSession stored = MXDataManager.sharedInstance().getSessionById(session.sessionId);
		assertEquals(session.serverId, stored.serverId);
		JSONObject onServer = stub.session(session.serverId);
		// The stored project id is compared as text, whatever JSON type the stub gives it.
		assertEquals("1001", onServer.get("project_id").toString());
		assertEquals("guest@example.com", onServer.getString("owner_user"));
		assertEquals("Guest Tester", onServer.getString("tester_name"));
		assertEquals("running", onServer.getString("status"));
	}

	@Test
	public void projectPermissionAndSettings() {
		open();
		login("tester@example.com", "tester");
		ListView projects = list(MXProjectSelectionFragment.class, R.id.projectList);
		// The project is cleared first, so the assertNull below shows that the denied pick set
		// none.
		MXConfigs.sharedInstance().setProject(null);
		// Row 1 is the project the stub refuses permission for.
		pick(projects, 1);
		assertEquals("You don't have (appropriate) priviledge to work with Session Manager module", alert());
		assertNull(MXConfigs.sharedInstance().getProject());
		assertFalse(shows(MXSessionFragment.class));

		pick(projects, 0);
		list(MXSessionFragment.class, R.id.plannedSessionList);
		assertEquals("1001", MXConfigs.sharedInstance().getProject().projectId);
		// The time type and the note types arrive with the project settings, after permission
		// passes.
		assertEquals("tt-1001-1", MXDataManager.sharedInstance().timeTypeOfProject("1001").timeTypeId);
		ArrayList<String> notes = new ArrayList<String>();
		for (MXNoteType note : MXDataManager.sharedInstance().noteTypeOfProject("1001")) {
			notes.add(note.noteName);
		}
		assertEquals("[Bug, Issue, Question, Idea]", notes.toString());

		// Back from the profiles returns to the session screen.
		activity.getRightButton().performClick();
		idle();
		assertTrue(shows(MXProfilesFragment.class));
		activity.getLeftButton().performClick();
		idle();
		assertTrue(shows(MXSessionFragment.class));
		assertFalse(activity.isFinishing());
	}

	/** Replies that reach the list after it closed are dropped. */
	@Test
	public void selectionRepliesAfterTheListClosedAreDropped() {
		open();
		login("tester@example.com", "tester");
		list(MXProjectSelectionFragment.class, R.id.projectList);
		MXProjectSelectionFragment fragment = (MXProjectSelectionFragment) activity.getFragmentManager()
				.findFragmentByTag("MXProjectSelectionFragment");
		// The activity is destroyed first, then replies are handed straight to its fragment, with
		// connections built here and no network. No dialog may come of them.
		controller.pause().stop().destroy();
		fragment.onNetworkTaskFailed(new MXGetProjectPermissionConnection("1002"), "No permission");
		fragment.onNetworkTaskSucceeded(new MXGetProjectSettingConnection("1001"), null);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** With no project configured the session screen opens with its fields off and loads nothing. */
	@Test
	public void sessionScreenWithoutAProject() {
		open();
		login("tester@example.com", "tester");
		list(MXProjectSelectionFragment.class, R.id.projectList);
		// With the project cleared, the session screen is pushed directly rather than through a
		// pick.
		MXConfigs.sharedInstance().setProject(null);
		activity.pushFragment(new MXSessionFragment(), false, true);
		idle();
		assertTrue(shows(MXSessionFragment.class));
		assertFalse(activity.findViewById(R.id.titleEditText).isEnabled());
		// The indicator stays invisible, so no load was started.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.indicator).getVisibility());
	}

	/** The configured project's settings are fetched from the list before its session screen opens. */
	@Test
	public void configuredProjectIsPickedBeforeItsSessionStarts() throws Exception {
		open();
		login("tester@example.com", "tester");
		list(MXProjectSelectionFragment.class, R.id.projectList);
		// Listing the projects alone has left 1001 as the configured project, and it survives
		// finishing the activity.
		activity.finish();
		assertEquals("1001", MXConfigs.sharedInstance().getProject().projectId);
		// The saved title is used when create is pressed with the title field left as it is.
		MXConfigs.sharedInstance().setSessionTitle("Saved title");
		// open starts the host and a new activity again, replacing controller and activity.
		open();
		pick(list(MXProjectSelectionFragment.class, R.id.projectList), 0);
		list(MXSessionFragment.class, R.id.plannedSessionList);
		click(R.id.tabCreateNew);
		click(R.id.createButton);
		waitFor("the service's active session", () -> MXDataManager.sharedInstance().getActiveSession() != null);
		JSONObject onServer = stub.session(MXDataManager.sharedInstance().getActiveSession().serverId);
		assertEquals("1001", onServer.get("project_id").toString());
		assertEquals("Saved title", onServer.getString("title"));
		assertEquals("running", onServer.getString("status"));
	}

	/** A create that fails shows the message and drops the local session. */
	@Test
	public void failedCreateDropsTheLocalSession() {
		open();
		login("tester@example.com", "tester");
		pick(list(MXProjectSelectionFragment.class, R.id.projectList), 0);
		list(MXSessionFragment.class, R.id.plannedSessionList);
		// Nothing listens on port 1 of the loopback address, so the create request is refused.
		MXConfigs.sharedInstance().seteXplorerHost("http://127.0.0.1:1");

		click(R.id.tabCreateNew);
		type(R.id.titleEditText, "Unsent");
		// There is no idle after the click, so the pending session can be read from
		// MXShareReference before the failure reply clears it.
		activity.findViewById(R.id.createButton).performClick();
		MXSession session = (MXSession) MXShareReference.sharedInstance().getSharedObject();
		// The message comes from the refused connection.
		assertTrue(alert().contains("refused"));
		assertNull(MXDataManager.sharedInstance().getSessionById(session.sessionId));
		assertNull(MXShareReference.sharedInstance().getSharedObject());
		assertFalse(activity.isFinishing());
		assertNull(MXDataManager.sharedInstance().getActiveSession());
	}

	/** Only the planned sessions of the last 14 days are listed; picking one sets it running. */
	@Test
	public void plannedSessionStartsRunning() throws Exception {
		open();
		login("tester@example.com", "tester");
		pick(list(MXProjectSelectionFragment.class, R.id.projectList), 0);
		ListView planned = list(MXSessionFragment.class, R.id.plannedSessionList);
		// Two rows are the planned sessions the stub dates within the last 14 days.
		assertEquals(2, planned.getAdapter().getCount());
		pick(planned, 0);
		waitFor("the service's active session", () -> MXDataManager.sharedInstance().getActiveSession() != null);
		assertTrue(activity.isFinishing());
		// Row 0 is the stub's session 2001, which becomes the service's active session and is set
		// running on the server.
		assertEquals("2001", MXDataManager.sharedInstance().getActiveSession().serverId);
		assertEquals("running", stub.session("2001").getString("status"));
		assertEquals("Check the login screen", MXDataManager.sharedInstance().getActiveSession().title);
	}
}
