package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes MXScreen objects as rows of the "Screen" table. Annotations live in their own
 * table; the thumbnail name and the creation time in ms are rebuilt from the row.
 */
public class MXScreenDataSource extends MXBaseDataSource {

	private String[] allColumns = { SCREEN_ID_COL, SCREEN_SERVER_ID_COL,
			SCREEN_SESSION_ID_COL, SCREEN_TIMELINE_ID_COL, SCREEN_NAME_COL,
			SCREEN_ORDER_NUMBER_COL, SCREEN_LEFT_COL, SCREEN_TOP_COL, SCREEN_WIDTH_COL,
			SCREEN_HEIGHT_COL, SCREEN_ORIENTATION_COL, SCREEN_SCALE_COL,
			SCREEN_SCREEN_SHOT_FILE_NAME_COL, SCREEN_AUDIO_FILE_NAME_COL,
			SCREEN_SCREEN_SHOT_URL_COL, SCREEN_AUDIO_FILE_URL_COL, SCREEN_BROWSER_URL_COL,
			SCREEN_BROWSER_TITLE_COL, SCREEN_LOCAL_DIRECTORY_COL, SCREEN_CREATED_DATE_COL,
			SCREEN_FINISHED_DATE_COL, SCREEN_MODIFIED_DATE_COL, SCREEN_VERSION_COL,
			SCREEN_STATUS_COL };

	/**
	 * Returns the new row id, or -1 if the insert fails. The session row must exist.
	 */
	public long insert(MXScreen screen) {
		ContentValues values = toValues(screen);
		values.put(SCREEN_ID_COL, screen.screenId);
		values.put(SCREEN_VERSION_COL, screen.version);
		return database.insert(TABLE_SCREEN, null, values);
	}

	/**
	 * Rewrites the row of screen.screenId and raises its Version by one, so an upload that
	 * snapshotted the version does not mark an edited screen completed. Returns the number of rows
	 * changed.
	 */
	public int update(MXScreen screen) {
		String[] args = new String[] { screen.screenId };
		int rows = database.update(TABLE_SCREEN, toValues(screen), SCREEN_ID_COL + "=?", args);
		database.execSQL("UPDATE " + TABLE_SCREEN + " SET " + SCREEN_VERSION_COL + "="
				+ SCREEN_VERSION_COL + "+1 WHERE " + SCREEN_ID_COL + "=?", args);
		return rows;
	}

	/**
	 * Writes only the order number; the version stays, since a new order is sent on its own.
	 */
	public int updateOrder(MXScreen screen) {
		ContentValues values = new ContentValues();
		values.put(SCREEN_ORDER_NUMBER_COL, screen.orderNumber);
		return database.update(TABLE_SCREEN, values, SCREEN_ID_COL + "=?",
				new String[] { screen.screenId });
	}

	/**
	 * Deleting a screen cascades to its annotations.
	 */
	public int delete(String screenId) {
		return database.delete(TABLE_SCREEN, SCREEN_ID_COL + "=?", new String[] { screenId });
	}

	/**
	 * Null when no row has that id.
	 */
	public MXScreen getById(String screenId) {
		MXScreen screen = null;
		Cursor cursor = database.query(TABLE_SCREEN, allColumns, SCREEN_ID_COL + "=?",
				new String[] { screenId }, null, null, null);
		if (cursor.moveToFirst()) {
			screen = cursorToScreen(cursor);
		}
		cursor.close();
		return screen;
	}

	/**
	 * Every stored screen of the session, whatever its status, by order number.
	 */
	public ArrayList<MXScreen> screensOfSession(String sessionId) {
		ArrayList<MXScreen> screens = new ArrayList<MXScreen>();
		Cursor cursor = database.query(TABLE_SCREEN, allColumns, SCREEN_SESSION_ID_COL + "=?",
				new String[] { sessionId }, null, null, SCREEN_ORDER_NUMBER_COL);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				screens.add(cursorToScreen(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return screens;
	}

	/**
	 * The version is written only by insert. The server id and the URLs come from the server and
	 * are never written back as empty: the in-memory screens of the recording and the editor do not
	 * receive them.
	 */
	private ContentValues toValues(MXScreen screen) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(screen.serverId)) {
			values.put(SCREEN_SERVER_ID_COL, screen.serverId);
		}
		if (!TextUtils.isEmpty(screen.screenShotURL)) {
			values.put(SCREEN_SCREEN_SHOT_URL_COL, screen.screenShotURL);
		}
		if (!TextUtils.isEmpty(screen.audioFileURL)) {
			values.put(SCREEN_AUDIO_FILE_URL_COL, screen.audioFileURL);
		}
		values.put(SCREEN_SESSION_ID_COL, screen.sessionId);
		values.put(SCREEN_TIMELINE_ID_COL, screen.timeLineId);
		values.put(SCREEN_NAME_COL, screen.name);
		values.put(SCREEN_ORDER_NUMBER_COL, screen.orderNumber);
		values.put(SCREEN_LEFT_COL, screen.left);
		values.put(SCREEN_TOP_COL, screen.top);
		values.put(SCREEN_WIDTH_COL, screen.width);
		values.put(SCREEN_HEIGHT_COL, screen.height);
		values.put(SCREEN_ORIENTATION_COL, screen.orientation);
		values.put(SCREEN_SCALE_COL, screen.scale);
		values.put(SCREEN_SCREEN_SHOT_FILE_NAME_COL, screen.screenShotName);
		values.put(SCREEN_AUDIO_FILE_NAME_COL, screen.audioFileName);
		values.put(SCREEN_BROWSER_URL_COL, screen.browserURL);
		values.put(SCREEN_BROWSER_TITLE_COL, screen.browserTitle);
		values.put(SCREEN_LOCAL_DIRECTORY_COL, screen.localDirectory);
		values.put(SCREEN_CREATED_DATE_COL, MXUtils.convertDateToString(screen.createdDate));
		values.put(SCREEN_FINISHED_DATE_COL, MXUtils.convertDateToString(screen.finishedDate));
		values.put(SCREEN_MODIFIED_DATE_COL, MXUtils.convertDateToString(screen.modifiedDate));
		values.put(SCREEN_STATUS_COL, screen.status.intValue());
		return values;
	}

	/**
	 * The constructor's new id and dates are overwritten with the stored ones.
	 */
	private MXScreen cursorToScreen(Cursor cursor) {
		MXScreen screen = new MXScreen();
		screen.screenId = cursor.getString(cursor.getColumnIndex(SCREEN_ID_COL));
		screen.serverId = cursor.getString(cursor.getColumnIndex(SCREEN_SERVER_ID_COL));
		screen.sessionId = cursor.getString(cursor.getColumnIndex(SCREEN_SESSION_ID_COL));
		screen.timeLineId = cursor.getString(cursor.getColumnIndex(SCREEN_TIMELINE_ID_COL));
		screen.name = cursor.getString(cursor.getColumnIndex(SCREEN_NAME_COL));
		screen.orderNumber = cursor.getInt(cursor.getColumnIndex(SCREEN_ORDER_NUMBER_COL));
		screen.left = cursor.getFloat(cursor.getColumnIndex(SCREEN_LEFT_COL));
		screen.top = cursor.getFloat(cursor.getColumnIndex(SCREEN_TOP_COL));
		screen.width = cursor.getFloat(cursor.getColumnIndex(SCREEN_WIDTH_COL));
		screen.height = cursor.getFloat(cursor.getColumnIndex(SCREEN_HEIGHT_COL));
		screen.orientation = cursor.getInt(cursor.getColumnIndex(SCREEN_ORIENTATION_COL));
		screen.scale = cursor.getFloat(cursor.getColumnIndex(SCREEN_SCALE_COL));
		screen.screenShotName = cursor.getString(cursor.getColumnIndex(SCREEN_SCREEN_SHOT_FILE_NAME_COL));
		screen.screenShotThumbnailName = screen.screenId + "_thumb" + ".png";
		screen.audioFileName = cursor.getString(cursor.getColumnIndex(SCREEN_AUDIO_FILE_NAME_COL));
		screen.screenShotURL = cursor.getString(cursor.getColumnIndex(SCREEN_SCREEN_SHOT_URL_COL));
		screen.audioFileURL = cursor.getString(cursor.getColumnIndex(SCREEN_AUDIO_FILE_URL_COL));
		screen.browserURL = cursor.getString(cursor.getColumnIndex(SCREEN_BROWSER_URL_COL));
		screen.browserTitle = cursor.getString(cursor.getColumnIndex(SCREEN_BROWSER_TITLE_COL));
		screen.localDirectory = cursor.getString(cursor.getColumnIndex(SCREEN_LOCAL_DIRECTORY_COL));
		screen.createdDate = readDate(cursor, SCREEN_CREATED_DATE_COL);
		screen.createTimeInMiliseconds = screen.createdDate.getTime();
		screen.finishedDate = readDate(cursor, SCREEN_FINISHED_DATE_COL);
		screen.modifiedDate = readDate(cursor, SCREEN_MODIFIED_DATE_COL);
		screen.version = cursor.getInt(cursor.getColumnIndex(SCREEN_VERSION_COL));
		screen.status = MXEnum.MXScreenStatus.fromInt(cursor.getInt(cursor
				.getColumnIndex(SCREEN_STATUS_COL)));
		return screen;
	}
}
