package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes MXSession objects as rows of the "Session" table. Screens, information
 * objects, the timeline, the profile and the recording state are not stored here.
 */
public class MXSessionDataSource extends MXBaseDataSource {

	private String[] allColumns = { SESSION_ID_COL, SESSION_SERVER_ID_COL,
			SESSION_PROJECT_ID, SESSION_USERNAME_COL, SESSION_TESTER_NAME_COL,
			SESSION_TITLE_COL, SESSION_DES_COL, SESSION_CREATED_DATE_COL,
			SESSION_MODIFIEDDATE_DATE_COL, SESSION_DURATION_COL,
			SESSION_VERSION_COL, SESSION_STATUS_COL, SESSION_EXECUTOR_TOKEN_COL };

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(MXSession session) {
		ContentValues values = toValues(session);
		values.put(SESSION_ID_COL, session.sessionId);
		values.put(SESSION_VERSION_COL, session.version);
		return database.insert(TABLE_SESSION, null, values);
	}

	/**
	 * Rewrites the row of session.sessionId and raises its Version by one, so a request that
	 * snapshotted the version sees that the session changed while it was in flight. Returns the
	 * number of rows changed, 0 when no row has that id.
	 */
	public int update(MXSession session) {
		String[] args = new String[] { session.sessionId };
		int rows = database.update(TABLE_SESSION, toValues(session), SESSION_ID_COL + "=?", args);
		database.execSQL("UPDATE " + TABLE_SESSION + " SET " + SESSION_VERSION_COL + "="
				+ SESSION_VERSION_COL + "+1 WHERE " + SESSION_ID_COL + "=?", args);
		return rows;
	}

	/**
	 * Deleting a session cascades to its timelines, screens, annotations and information rows.
	 */
	public int delete(String sessionId) {
		return database.delete(TABLE_SESSION, SESSION_ID_COL + "=?",
				new String[] { sessionId });
	}

	/**
	 * Null when no row has that id.
	 */
	public MXSession getById(String sessionId) {
		MXSession session = null;
		Cursor cursor = database.query(TABLE_SESSION, allColumns, SESSION_ID_COL + "=?",
				new String[] { sessionId }, null, null, null);
		if (cursor.moveToFirst()) {
			session = cursorToSession(cursor);
		}
		cursor.close();
		return session;
	}

	/**
	 * The version is written only by insert. ServerId and ExecutorToken come from the server and
	 * are never written back as empty: the in-memory session of the recording was made before the
	 * server answered and still holds them null.
	 */
	private ContentValues toValues(MXSession session) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(session.serverId)) {
			values.put(SESSION_SERVER_ID_COL, session.serverId);
		}
		if (!TextUtils.isEmpty(session.executorToken)) {
			values.put(SESSION_EXECUTOR_TOKEN_COL, session.executorToken);
		}
		values.put(SESSION_PROJECT_ID, session.projectId);
		values.put(SESSION_USERNAME_COL, session.username);
		values.put(SESSION_TESTER_NAME_COL, session.testerName);
		values.put(SESSION_TITLE_COL, session.title);
		values.put(SESSION_DES_COL, session.description);
		values.put(SESSION_CREATED_DATE_COL, MXUtils.convertDateToString(session.createdDate));
		values.put(SESSION_MODIFIEDDATE_DATE_COL, MXUtils.convertDateToString(session.modifiedDate));
		values.put(SESSION_DURATION_COL, session.duration);
		values.put(SESSION_STATUS_COL, session.status.intValue());
		return values;
	}

	/**
	 * The constructor's new id and dates are overwritten with the stored ones. ProjectId is an
	 * INTEGER column and is read back as text.
	 */
	private MXSession cursorToSession(Cursor cursor) {
		MXSession session = new MXSession();
		session.sessionId = cursor.getString(cursor.getColumnIndex(SESSION_ID_COL));
		session.serverId = cursor.getString(cursor.getColumnIndex(SESSION_SERVER_ID_COL));
		session.projectId = cursor.getString(cursor.getColumnIndex(SESSION_PROJECT_ID));
		session.username = cursor.getString(cursor.getColumnIndex(SESSION_USERNAME_COL));
		session.testerName = cursor.getString(cursor.getColumnIndex(SESSION_TESTER_NAME_COL));
		session.title = cursor.getString(cursor.getColumnIndex(SESSION_TITLE_COL));
		session.description = cursor.getString(cursor.getColumnIndex(SESSION_DES_COL));
		session.createdDate = readDate(cursor, SESSION_CREATED_DATE_COL);
		session.modifiedDate = readDate(cursor, SESSION_MODIFIEDDATE_DATE_COL);
		session.duration = cursor.getInt(cursor.getColumnIndex(SESSION_DURATION_COL));
		session.version = cursor.getInt(cursor.getColumnIndex(SESSION_VERSION_COL));
		session.status = MXEnum.MXSessionStatus.fromInt(cursor.getInt(cursor
				.getColumnIndex(SESSION_STATUS_COL)));
		session.executorToken = cursor.getString(cursor.getColumnIndex(SESSION_EXECUTOR_TOKEN_COL));
		return session;
	}
}
