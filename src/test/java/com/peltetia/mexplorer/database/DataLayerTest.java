/*
 * Exercises MXDataManager and the data sources against the database: a session with screens,
 * annotations and an action is written and read back, and saves over server-given fields are
 * checked. Deleting a screen or a session removes what hangs off it, and project settings fetched
 * from the stub server replace a project's time type and note types. Profiles come from MXConfigs
 * and revert to defaults after logout. The tests share the MXDataManager and MXConfigs singletons
 * and each calls startHost() first; run() bridges an asynchronous MXNetworkConnection to the test
 * thread through a Boolean array that stays null until a listener callback fires.
 */
package com.peltetia.mexplorer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXProfile.MXImageQuality;
import com.peltetia.mexplorer.model.MXProfile.MXProfileType;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXRectangle;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXAuthenticateConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Sessions, screens, annotations and project settings in the database; profiles in MXConfigs. */
public class DataLayerTest extends MXHostTest {

	private final MXDataManager data = MXDataManager.sharedInstance();

	/**
	 * Pairs a flat list into points: points(10, 20, 110, 220) gives (10,20) and (110,220); an odd
	 * count throws at xy[i + 1].
	 */
	private static ArrayList<MXPoint> points(float... xy) {
		ArrayList<MXPoint> points = new ArrayList<MXPoint>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new MXPoint(xy[i], xy[i + 1]));
		}
		return points;
	}

	/**
	 * Counts the stored annotations of one screen through a data source opened and closed for this
	 * count alone.
	 */
	private static int storedAnnotations(String screenId) {
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		int count = dataSource.annotationOfScreen(screenId).size();
		dataSource.close();
		return count;
	}

	@Test
	public void sessionWithScreensAndAnnotationsIsStoredAndReadBack() {
		startHost();
		MXConfigs configs = MXConfigs.sharedInstance();
		// In guess mode the session takes the default username and the tester name set here.
		configs.setLoginMode(MXEnum.MXLoginMode.MXLoginModeGuess);
		configs.setTesterName("Tom");
		MXSession session = MXSession.sessionWithProjectId("1001", "Title", "Desc");
		// sessionWithProjectId has already stored the session, so it can be read back at once,
		// together with its timeline, app info and system info.
		MXSession stored = data.getSessionById(session.sessionId);
		assertEquals("1001", stored.projectId);
		assertEquals("Desc", stored.description);
		assertEquals(configs.getqTestDefaultUsername(), stored.username);
		assertEquals("Tom", stored.testerName);
		assertEquals(session.createdDate, stored.createdDate);
		assertEquals(MXEnum.MXSessionStatus.MXSessionStatusCreate, stored.status);
		assertEquals(session.timeLine.timeLineId, data.selectedTimeLineOfSession(session.sessionId).timeLineId);
		assertEquals("com.example.mxhost", data.appInfoBySessionId(session.sessionId).packageName);
		assertEquals("Android", data.sysInfoBySessionId(session.sessionId).platform);

		MXScreen first = MXScreen.screenWithSession(session, "First");
		session.screens.add(first);
		// A screen with an empty name is stored as "Untitle".
		session.screens.add(MXScreen.screenWithSession(session, ""));
		// Read back, this rectangle has right 110 and height 220 - 20 = 200.
		first.createAnnotationWith(MXAnnotationType.Rectangle, points(10, 20, 110, 220));
		// A blackout comes back among the blurs, not the shapes.
		first.createAnnotationWith(MXAnnotationType.Blackout, points(0, 0, 50, 50));
		MXAnnotation note = first.createAnnotationWith(MXAnnotationType.Note, points(300, 400));
		MXAction action = new MXAction();
		action.description = "Tap on button";
		action.setPoints(points(5, 6));
		// The action comes back as an MXAction of type Tap, not as a shape.
		first.insertAction(action);
		note.content = "nt-1001-1"; // the editor's note dialog sets it after the note is stored
		// Four annotations are written: rectangle, blackout, note and action.
		assertEquals(4, data.insertScreenAnnotation(first));

		ArrayList<MXScreen> screens = data.screensOfSession(session.sessionId);
		assertEquals(2, screens.size());
		assertEquals("Untitle", screens.get(1).name);
		MXScreen read = screens.get(0);
		assertEquals("First", read.name);
		assertEquals(session.timeLine.timeLineId, read.timeLineId);
		assertEquals(first.width, read.width, 0);
		// Two shapes, the rectangle and the note; the blackout and the action are kept in their
		// own lists.
		assertEquals(2, read.shapes.size());
		MXRectangle rectangle = (MXRectangle) read.shapes.get(0);
		assertEquals(110, rectangle.rect.right, 0);
		assertEquals(200, rectangle.height, 0);
		assertEquals(configs.getShapeColor(), rectangle.color);
		assertEquals("nt-1001-1", ((MXNote) read.shapes.get(1)).content);
		assertEquals(configs.getBlurOpacity(), ((MXBlur) read.blurs.get(0)).opacity, 0);
		MXAnnotation readAction = read.actions.get(0);
		assertTrue(readAction instanceof MXAction);
		assertEquals(MXAnnotationType.Tap, readAction.type);
		assertEquals("Tap on button", readAction.description);
		// The start point comes from points(5, 6).
		assertEquals(6, readAction.startPoint.y, 0);

		// What the server gave is kept when the recording's older copies are saved over it; each
		// save raises the version.
		read.serverId = "SC1";
		read.screenShotURL = "http://server/sc1.png";
		// One row is updated.
		assertEquals(1, data.updateScreen(read));
		first.name = "Renamed";
		// first is an older copy without serverId or screenshot URL; saving it renames the screen
		// but leaves the server's fields in place.
		data.updateScreen(first);
		MXScreen again = data.getScreenById(first.screenId);
		assertEquals("Renamed", again.name);
		assertEquals("SC1", again.serverId);
		assertEquals("http://server/sc1.png", again.screenShotURL);
		assertEquals(first.version + 2, again.version);
		stored.serverId = "S1";
		stored.executorToken = "owner";
		// The session follows the same rule: serverId and executorToken survive the later save of
		// the older copy.
		data.updateSession(stored);
		session.title = "New title";
		data.updateSession(session);
		stored = data.getSessionById(session.sessionId);
		assertEquals("New title", stored.title);
		assertEquals("S1", stored.serverId);
		assertEquals("owner", stored.executorToken);
		assertEquals(2, stored.version);
		session.cleanup();

		// In normal mode both username and tester name are the stored qTest username.
		configs.setLoginMode(MXEnum.MXLoginMode.MXLoginModeNormal);
		configs.setqTestUsername("tester@example.com");
		MXSession normal = MXSession.sessionWithProjectId("1001", "T", "D");
		normal.cleanup();
		stored = data.getSessionById(normal.sessionId);
		assertEquals("tester@example.com", stored.username);
		assertEquals("tester@example.com", stored.testerName);
	}

	@Test
	public void deletingASessionRemovesItsScreensAndAnnotations() {
		startHost();
		MXSession session = MXSession.sessionWithProjectId("1001", "Title", "Desc");
		session.cleanup();
		MXScreen kept = MXScreen.screenWithSession(session, "Kept");
		kept.createAnnotationWith(MXAnnotationType.Rectangle, points(1, 1, 9, 9));
		MXScreen dropped = MXScreen.screenWithSession(session, "Dropped");
		dropped.createAnnotationWith(MXAnnotationType.Arrow, points(1, 1, 9, 9));

		// Deleting one screen takes its annotations with it and leaves the other screen's in
		// place.
		assertEquals(1, data.deleteScreen(dropped.screenId));
		assertEquals(0, storedAnnotations(dropped.screenId));
		assertEquals(1, storedAnnotations(kept.screenId));

		// Deleting the session removes its screens, their annotations, its timelines and its
		// system and app info.
		assertEquals(1, data.deleteSession(session.sessionId));
		assertNull(data.getSessionById(session.sessionId));
		assertTrue(data.screensOfSession(session.sessionId).isEmpty());
		assertNull(data.getScreenById(kept.screenId));
		assertEquals(0, storedAnnotations(kept.screenId));
		assertTrue(data.timeLinesOfSession(session.sessionId).isEmpty());
		assertNull(data.sysInfoBySessionId(session.sessionId));
		assertNull(data.appInfoBySessionId(session.sessionId));
	}

	/**
	 * A Boolean array stays null until a callback writes true or false, which is what waitFor
	 * polls; the task identifier labels the wait.
	 */
	private static MXNetworkConnection run(MXNetworkConnection connection, final Boolean[] succeeded) {
		connection.addTaskListener(new MXNetworkActionListener() {
			@Override
			public void onNetworkTaskSucceeded(MXNetworkConnection c, Object result) {
				succeeded[0] = true;
			}

			@Override
			public void onNetworkTaskFailed(MXNetworkConnection c, Object result) {
				succeeded[0] = false;
			}
		});
		connection.execute();
		waitFor(connection.getTaskIdentify(), () -> succeeded[0] != null);
		return connection;
	}

	@Test
	public void projectSettingsReplaceTheTimeTypeAndKeepFourNoteTypes() {
		startHost();
		MXTimeType oldTimeType = new MXTimeType();
		oldTimeType.timeTypeId = "tt-old";
		oldTimeType.projectId = "1001";
		// An old time type and note type are stored first so the fetch can be seen to replace
		// them.
		assertTrue(data.insertTimeType(oldTimeType));
		MXNoteType oldNoteType = new MXNoteType();
		oldNoteType.noteTypeId = "nt-old";
		oldNoteType.projectId = "1001";
		assertTrue(data.insertNoteType(new ArrayList<MXNoteType>(Arrays.asList(oldNoteType))));

		MXConfigs configs = MXConfigs.sharedInstance();
		// Logging in as a guest supplies the token the project request needs.
		run(new MXAuthenticateConnection("guest@example.com", "guest", "Tom", MXEnum.MXLoginMode.MXLoginModeGuess, null),
				new Boolean[1]);
		assertFalse(TextUtils.isEmpty(configs.getToken()));
		// The project setting request goes to the stub server set here.
		configs.seteXplorerHost(stub.baseUrl());
		Boolean[] succeeded = new Boolean[1];
		run(new MXGetProjectSettingConnection("1001"), succeeded);
		assertTrue(succeeded[0]);

		MXTimeType timeType = data.timeTypeOfProject("1001");
		// The old "tt-old" has been replaced by the fetched type.
		assertEquals("tt-1001-1", timeType.timeTypeId);
		assertEquals(Color.parseColor("#2E7D32"), timeType.timeTypeColor);
		ArrayList<String> noteTypeIds = new ArrayList<String>();
		for (MXNoteType noteType : data.noteTypeOfProject("1001")) {
			noteTypeIds.add(noteType.noteTypeId);
		}
		// Exactly the four fetched note types, in this order, with "nt-old" gone.
		assertEquals(Arrays.asList("nt-1001-1", "nt-1001-2", "nt-1001-3", "nt-1001-4"), noteTypeIds);
		assertEquals("Issue", data.noteTypeById("nt-1001-2").noteName);

		// A session of the project gets its time type on its timeline.
		MXSession session = MXSession.sessionWithProjectId("1001", "T", "D");
		session.cleanup();
		// A new session's selected timeline carries the project's time type, named "Testing".
		assertEquals("Testing", data.selectedTimeLineOfSession(session.sessionId).getTimeType().timeTypeName);

		// An unknown project fails and stores nothing.
		succeeded[0] = null;
		run(new MXGetProjectSettingConnection("9999"), succeeded);
		assertFalse(succeeded[0]);
		assertNull(data.timeTypeOfProject("9999"));
		// The failed fetch leaves project 1001's four note types as they were.
		assertEquals(4, data.noteTypeOfProject("1001").size());
	}

	@Test
	public void profileFallsBackToTheStoredDefault() {
		startHost();
		MXConfigs configs = MXConfigs.sharedInstance();
		// With nothing selected the regular profile is used.
		MXProfile regular = configs.getSelectedProfile();
		assertEquals("MX_PROFILE_REGULAR_NAME", regular.getName());
		assertEquals(MXProfileType.MXProfileTypeRegular, regular.getType());
		MXProfile game = configs.getProfile("MX_PROFILE_GAME_NAME");
		assertEquals(MXProfileType.MXProfileTypeGame, game.getType());
		// The game profile defaults to 10000 ms.
		assertEquals(10000, game.getCaptureScreenDuration());

		game.setImageQuality(MXImageQuality.MXImageQualityLow);
		game.setCaptureUserAction(false);
		game.setUpdateScreenOnTouch(false);
		configs.saveProfile(game);
		// Saved first, then selected; the session created next takes these settings.
		configs.setSelectedProfileName("MX_PROFILE_GAME_NAME");
		MXSession session = MXSession.sessionWithProjectId("1001", "T", "D");
		session.cleanup();
		MXProfile read = session.getProfile();
		assertEquals(MXProfileType.MXProfileTypeGame, read.getType());
		assertEquals(MXImageQuality.MXImageQualityLow, read.getImageQuality());
		assertFalse(read.isCaptureUserAction());
		assertFalse(read.isUpdateScreenOnTouch());
		// The one flag not changed keeps its default, true.
		assertTrue(read.isUpdateScreenOnStop());
		assertEquals(10000, read.getCaptureScreenDuration());
		assertEquals(MXProfileType.MXProfileTypeManual, configs.getProfile("MX_PROFILE_MANUAL_NAME").getType());
		// The database has the Profile table its constants name.
		ContentValues row = new ContentValues();
		row.put(MXDatabaseHelper.PROFILE_ID_COL, "MX_PROFILE_GAME_NAME");
		// insert returns the new row id, or -1 on failure, so 1 means the row went in as the
		// table's first.
		assertEquals(1, MXBaseDataSource.sharedHelper().getWritableDatabase().insert(MXDatabaseHelper.TABLE_PROFILE, null, row));

		// Logging out clears the stored profiles and the selection: the defaults come back.
		configs.cleanCredentitals();
		assertEquals(MXProfileType.MXProfileTypeRegular, configs.getSelectedProfile().getType());
		assertEquals(MXImageQuality.MXImageQualityHigh, configs.getProfile("MX_PROFILE_GAME_NAME").getImageQuality());
	}
}
