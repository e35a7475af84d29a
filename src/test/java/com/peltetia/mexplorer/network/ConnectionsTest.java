/*
 * Drives each network connection of the library against the in-memory stub server, then checks the
 * listener's reply and what the stub and the local data manager stored. run() executes a
 * connection and blocks until one of its two callbacks fires, and login() chains the three calls
 * most tests need first. Tests change stub state through its read methods and reflection.
 * MXConfigs and MXDataManager are shared singletons, so values set in one step are read by the
 * next.
 */
package com.peltetia.mexplorer.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXPlannedSession;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.network.connection.*;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXLoginMode;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXEnum.MXSessionStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each connection against the stub server: good input and the failures its callers handle. */
public class ConnectionsTest extends MXHostTest {

	/** What the listeners heard. */
	static class Reply {
		/**
		 * Both callbacks set done, which ends the wait; only the failure callback sets failed and
		 * code, so code stays 0 after a success.
		 */
		boolean done, failed;
		Object data;
		int code;
	}

	/** Adds the listener after execute(), as the completion polling does: it must still hear. */
	static Reply run(MXNetworkConnection connection) {
		// Declared final so the anonymous listener can write to it.
		final Reply reply = new Reply();
		connection.execute();
		connection.addTaskListener(new MXNetworkActionListener() {
			public void onNetworkTaskSucceeded(MXNetworkConnection c, Object data) {
				reply.done = true;
				reply.data = data;
			}

			public void onNetworkTaskFailed(MXNetworkConnection c, Object data) {
				reply.done = true;
				reply.failed = true;
				reply.data = data;
				reply.code = c.getNetworkStatusCode();
			}
		});
		// Blocks in waitFor until either callback has set done.
		waitFor(connection.getTaskIdentify(), () -> reply.done);
		return reply;
	}

	/**
	 * Authenticates, then asks for the session server's address, then loads project 1001's
	 * settings; the settings request goes to that address, so the host call must come before it.
	 */
	private void login() {
		startHost();
		assertFalse(run(new MXAuthenticateConnection("tester@example.com", "tester", "tester@example.com", MXLoginMode.MXLoginModeNormal, null)).failed);
		assertFalse(run(new MXGetMeXplorerHostConnection(null)).failed);
		assertFalse(run(new MXGetProjectSettingConnection("1001")).failed);
	}

	@Test
	public void loginStoresCredentialsThenFetchesTheSessionServerAndProjects() {
		startHost();
		MXConfigs configs = MXConfigs.sharedInstance();
		// the server's message wins over the status text
		Reply reply = run(new MXGetProjectsConnection(null));
		assertTrue(reply.failed);
		assertEquals("Please log in", reply.data);

		reply = run(new MXAuthenticateConnection("tester@example.com", "wrong", "tester@example.com", MXLoginMode.MXLoginModeNormal, null));
		assertTrue(reply.failed);
		assertEquals("Invalid username or password", reply.data);
		// A rejected login leaves no token behind.
		assertNull(configs.getToken());

		// In guest mode the third argument, not the username, becomes the tester name.
		assertFalse(run(new MXAuthenticateConnection("guest@example.com", "guest", "Gus Guest", MXLoginMode.MXLoginModeGuess, null)).failed);
		assertEquals("Gus Guest", configs.getTesterName());
		assertEquals(MXLoginMode.MXLoginModeGuess, configs.getLoginMode());
		String guestToken = configs.getToken();
		assertNotNull(guestToken);

		assertFalse(run(new MXAuthenticateConnection("tester@example.com", "tester", "tester@example.com", MXLoginMode.MXLoginModeNormal, null)).failed);
		// The stub issues a new random token on every login, so the normal login replaces the
		// guest one.
		assertNotEquals(guestToken, configs.getToken());
		assertEquals("tester@example.com", configs.getqTestUsername());
		assertEquals("tester", configs.getqTestPassword());
		assertEquals(MXLoginMode.MXLoginModeNormal, configs.getLoginMode());

		configs.seteXplorerHost("http://elsewhere");
		assertFalse(run(new MXGetMeXplorerHostConnection(null)).failed);
		assertEquals(stub.baseUrl(), configs.geteXplorerHost());

		@SuppressWarnings("unchecked")
		List<MXProject> projects = (List<MXProject>) run(new MXGetProjectsConnection(null)).data;
		// All three seeded projects come back in seed order, since the stub keeps them in a
		// LinkedHashMap.
		assertEquals(3, projects.size());
		assertEquals("1001", projects.get(0).projectId);
		assertEquals("Example Project", projects.get(0).name);
	}

	@Test
	public void projectNeedsPermissionAndStoresItsSettings() throws Exception {
		login();
		// For project 1001 the reply data is Boolean true; for 1002 the connection fails with a
		// message.
		assertEquals(true, run(new MXGetProjectPermissionConnection("1001")).data);
		Reply reply = run(new MXGetProjectPermissionConnection("1002"));
		assertTrue(reply.failed);
		assertTrue(reply.data.toString().contains("priviledge"));

		// login() loaded them once: the stored types are replaced, not added to
		assertFalse(run(new MXGetProjectSettingConnection("1001")).failed);
		MXDataManager data = MXDataManager.sharedInstance();
		assertEquals("tt-1001-1", data.timeTypeOfProject("1001").timeTypeId);
		// The stored colour is an int, compared with the parsed form of the expected hex text.
		assertEquals(Color.parseColor("#2E7D32"), data.timeTypeOfProject("1001").timeTypeColor);
		List<String> noteIds = new ArrayList<String>();
		for (MXNoteType noteType : data.noteTypeOfProject("1001")) {
			noteIds.add(noteType.noteTypeId);
		}
		assertEquals(Arrays.asList("nt-1001-1", "nt-1001-2", "nt-1001-3", "nt-1001-4"), noteIds);

		// An unknown project is a stub 404, and its message becomes the reply data.
		reply = run(new MXGetProjectSettingConnection("9"));
		assertTrue(reply.failed);
		assertEquals("Project 9 not found", reply.data);

		// A type without a colour, or with one unknown, fails the settings.
		Field projects = stub.getClass().getDeclaredField("_projects");
		projects.setAccessible(true);
		// Reaches the second note type of project 1003 in the stub's own map; the stub serves that
		// same JSONObject, so the edits below show up in the next settings reply.
		JSONObject noteType = ((JSONObject) ((Map<?, ?>) projects.get(stub)).get("1003")).getJSONArray("note_types").getJSONObject(1);
		noteType.remove("color");
		assertTrue(run(new MXGetProjectSettingConnection("1003")).failed);
		noteType.put("color", "mauve");
		assertTrue(run(new MXGetProjectSettingConnection("1003")).failed);
	}

	@Test
	public void plannedSessionOfTheLastTwoWeeksStartsRunning() throws Exception {
		login();
		// Planned sessions 2001 and 2002 of project 1001, in seed order.
		assertEquals(Arrays.asList("2001", "2002"), plannedIds("1001"));

		MXSession session = MXSession.sessionWithProjectId("1001", "Check the login screen", "");
		// Binds the local session to planned session 2001 on the server before it is stored.
		session.serverId = "2001";
		MXDataManager.sharedInstance().updateSession(session);
		assertFalse(run(new MXSetSessionStatusConnection(session.sessionId, "running")).failed);
		MXUpdateSessionConnection update = new MXUpdateSessionConnection(session.sessionId);
		update.setIsPlannedSession(true);
		// The default zone is changed only around this update; setDefault(null) afterwards returns
		// to the JVM's own default.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+2"));
		assertFalse(run(update).failed);
		TimeZone.setDefault(null);

		JSONObject server = stub.session("2001");
		assertEquals("running", server.getString("status"));
		assertEquals("tester@example.com", server.getString("tester_name"));
		assertTrue(server.has("sys_info"));
		assertEquals(server.getString("captured_date"), server.getJSONObject("doc").getString("captured_date"));
		MXSession stored = MXDataManager.sharedInstance().getSessionById(session.sessionId);
		// The owner token the stub holds is copied to the local session as its executor token.
		assertEquals(server.getString("owner_token"), stored.executorToken);
		assertEquals(MXSessionStatus.MXSessionStatusUploaded, stored.status);
		// 2001 is running now, so only 2002 is still listed as planned.
		assertEquals(Arrays.asList("2002"), plannedIds("1001"));
	}

	/**
	 * Returns the ids of the planned sessions the connection yields, in the order the stub lists
	 * them.
	 */
	private List<String> plannedIds(String projectId) {
		List<String> ids = new ArrayList<String>();
		for (Object planned : (List<?>) run(new MXGetPlannedSessionsConnection(projectId, null)).data) {
			ids.add(((MXPlannedSession) planned).id);
		}
		return ids;
	}

	@Test
	public void sessionAndScreensReachTheServerAndComplete() throws Exception {
		login();
		final MXDataManager data = MXDataManager.sharedInstance();
		MXSession session = MXSession.sessionWithProjectId("1001", "My title", "My desc");
		data.setActiveSession(session);
		assertFalse(run(new MXCreateSessionConnection(session.sessionId)).failed);
		MXSession stored = data.getSessionById(session.sessionId);
		JSONObject server = stub.session(stored.serverId);
		assertEquals("My title", server.getString("title"));
		assertEquals(server.getString("owner_token"), stored.executorToken);
		// The session object made here carries the server id too, as well as the one read back
		// from the data manager.
		assertEquals(stored.serverId, session.serverId);
		assertEquals(MXSessionStatus.MXSessionStatusUploaded, stored.status);
		MXTimeLine timeLine = data.timeLinesOfSession(session.sessionId).get(0);
		// The first local time line takes the server id that the stub gave to the first time line.
		assertEquals(server.getJSONArray("time_lines").getJSONObject(0).getString("id"), timeLine.serverId);

		final MXScreen first = screen(session, "first", true);
		final MXScreen second = screen(session, "second", false);
		new File(second.getAudioPath()).mkdir();   // an audio that cannot be read
		assertFalse(run(new MXCreateScreenConnection(first.screenId)).failed);
		assertFalse(run(new MXCreateScreenConnection(second.screenId)).failed);
		// The wait needs both screens completed, including the one with unreadable audio, and the
		// first screen's audio URL saved.
		waitFor("uploads", () -> completed(first) && completed(second) && data.getScreenById(first.screenId).audioFileURL != null);
		MXScreen one = data.getScreenById(first.screenId);
		List<JSONObject> screens = stub.screens(stored.serverId);
		assertEquals(2, screens.size());
		// stub.screens lists screens in creation order, so index 0 is the first screen here
		// whatever its order number.
		assertEquals(timeLine.serverId, screens.get(0).getString("time_line_id"));
		assertEquals(1, screens.get(0).getJSONArray("annotations").length());
		assertEquals(one.screenShotURL, screens.get(0).getString("image_url"));
		// The stub stores screen images as screen-<server id>.png.
		assertNotNull(stub.object("screen-" + one.serverId + ".png"));
		// The 777 bytes written by screen() arrive under the screen's audio file name.
		assertEquals(777, stub.object(first.audioFileName).length);
		assertEquals(MXScreenStatus.MXScreenStatusCompleted, session.searchScreen(first.screenId).status);

		ArrayList<MXScreen> order = data.screensOfSession(session.sessionId);
		order.get(0).orderNumber = 1;
		order.get(1).orderNumber = 0;
		// Swaps the two screens' order numbers locally before sending them.
		assertTrue(data.updateScreenOrder(order));
		assertFalse(run(new MXUpdateScreenOrderConnection(session.sessionId, 1, 0)).failed);
		// The first created screen now has order number 1, and the second has 0.
		assertEquals(1, stub.screens(stored.serverId).get(0).getInt("order_number"));
		assertEquals(0, stub.screens(stored.serverId).get(1).getInt("order_number"));

		one = data.getScreenById(first.screenId);
		one.name = "renamed";
		one.status = MXScreenStatus.MXScreenStatusUpdate;
		data.updateScreen(one);
		final byte[] audio = stub.object(first.audioFileName);
		assertFalse(run(new MXUpdateScreenConnection(first.screenId)).failed);
		// The stub stores each upload's body as a new array, so a changed reference shows the
		// audio was sent again, even with equal bytes.
		waitFor("upload again", () -> stub.object(first.audioFileName) != audio);
		assertEquals("renamed", stub.screens(stored.serverId).get(0).getString("name"));
		// The update leaves the order number set earlier unchanged.
		assertEquals(1, stub.screens(stored.serverId).get(0).getInt("order_number"));

		MXScreen two = data.getScreenById(second.screenId);
		two.status = MXScreenStatus.MXScreenStatusDelete;
		data.updateScreen(two);
		// With the Delete status saved, the connection removes the screen from the stub and the
		// data manager, and its local folder from disk.
		assertFalse(run(new MXDeleteScreenConnection(second.screenId)).failed);
		assertEquals(1, stub.screens(stored.serverId).size());
		assertNull(data.getScreenById(second.screenId));
		assertFalse(new File(two.localDirectory).exists());

		assertEquals("running", run(new MXGetSessionStatusConnection(session.sessionId)).data);
		assertFalse(run(new MXSetSessionStatusConnection(session.sessionId, "completed")).failed);
		assertEquals(MXSessionStatus.MXSessionStatusCompleted, data.getSessionById(session.sessionId).status);
		// Both the stored session and the in-memory one passed in end up completed.
		assertEquals(MXSessionStatus.MXSessionStatusCompleted, session.status);
		assertEquals("completed", run(new MXGetSessionStatusConnection(session.sessionId)).data);
	}

	private static boolean completed(MXScreen screen) {
		// Checks the data manager's stored screen by id rather than the object passed in.
		return MXDataManager.sharedInstance().getScreenById(screen.screenId).status == MXScreenStatus.MXScreenStatusCompleted;
	}

	/**
	 * Builds a screen with a 20 by 30 image and one arrow annotation from (1,2) to (5,6); when
	 * audio is true, it also writes 777 zero bytes as the audio file.
	 */
	private static MXScreen screen(MXSession session, String name, boolean audio) throws Exception {
		MXScreen screen = MXScreen.screenWithSession(session, name);
		session.screens.add(screen);
		assertTrue(MXScreen.saveImageToScreen(screen, Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
		screen.createAnnotationWith(MXAnnotationType.Arrow, new ArrayList<MXPoint>(Arrays.asList(new MXPoint(1, 2), new MXPoint(5, 6))));
		if (audio) {
			Files.write(new File(screen.getAudioPath()).toPath(), new byte[777]);
		}
		return screen;
	}

	@Test
	public void failuresCarryTheMessageAndCodeCallersShow() {
		login();
		// The settings of project 1002 still load; only creating a session there is refused.
		assertFalse(run(new MXGetProjectSettingConnection("1002")).failed);
		MXSession restricted = MXSession.sessionWithProjectId("1002", "No rights", "");
		Reply reply = run(new MXCreateSessionConnection(restricted.sessionId));
		assertTrue(reply.failed);
		assertEquals("You may not create sessions in project 1002", reply.data);
		// The refused session is still found locally, with no server id.
		assertNull(MXDataManager.sharedInstance().getSessionById(restricted.sessionId).serverId);

		MXSession deleted = MXSession.sessionWithProjectId("1001", "Gone", "");
		deleted.serverId = "9999";
		MXDataManager.sharedInstance().updateSession(deleted);
		reply = run(new MXGetSessionStatusConnection(deleted.sessionId));
		assertTrue(reply.failed);
		// Server id 9999 is unknown to the stub, and its 404 reaches the listener as the status
		// code.
		assertEquals(404, reply.code);

		MXConfigs configs = MXConfigs.sharedInstance();
		String host = configs.getqTestHost();
		// Port 1 on the loopback address stands as an unreachable login server; the reply must
		// still carry a non-empty message.
		configs.setqTestHost("http://127.0.0.1:1");
		reply = run(new MXGetProjectsConnection(null));
		assertTrue(reply.failed);
		assertFalse(reply.data.toString().isEmpty());
		configs.setqTestHost(host);

		configs.setToken(null);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login fails with code 400 and the offline text, and no token
		// is set.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		reply = run(new MXAuthenticateConnection("tester@example.com", "tester", "tester@example.com", MXLoginMode.MXLoginModeNormal, null));
		assertTrue(reply.failed);
		assertEquals(400, reply.code);
		assertEquals("No internet connection.\nPlease connect to network and try again.", reply.data);
		assertNull(configs.getToken());
	}
}
