package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.peltetia.mexplorer.model.MXApplicationInformation;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes the host application's information of a session as rows of the "Application"
 * table. SQLite assigns the Id.
 */
public class MXApplicationInfoDataSource extends MXBaseDataSource {

	private String[] allColumns = { APPLICATION_NAME_COL, APPLICATION_VERSION_COL,
			APPLICATION_PACKAGE_COL, APPLICATION_SESSION_ID_COL };

	/**
	 * Returns the new row id, or -1 if the insert fails. The session row must exist.
	 */
	public long insert(MXApplicationInformation appInfo) {
		ContentValues values = new ContentValues();
		values.put(APPLICATION_NAME_COL, appInfo.name);
		values.put(APPLICATION_VERSION_COL, appInfo.version);
		values.put(APPLICATION_PACKAGE_COL, appInfo.packageName);
		values.put(APPLICATION_SESSION_ID_COL, appInfo.sessionId);
		return database.insert(TABLE_APPLICATION, null, values);
	}

	/**
	 * Null when the session has no row.
	 */
	public MXApplicationInformation appInfoBySessionId(String sessionId) {
		MXApplicationInformation appInfo = null;
		Cursor cursor = database.query(TABLE_APPLICATION, allColumns,
				APPLICATION_SESSION_ID_COL + "=?", new String[] { sessionId }, null, null, null);
		if (cursor.moveToFirst()) {
			appInfo = new MXApplicationInformation();
			appInfo.name = cursor.getString(cursor.getColumnIndex(APPLICATION_NAME_COL));
			appInfo.version = cursor.getString(cursor.getColumnIndex(APPLICATION_VERSION_COL));
			appInfo.packageName = cursor.getString(cursor.getColumnIndex(APPLICATION_PACKAGE_COL));
			appInfo.sessionId = cursor.getString(cursor.getColumnIndex(APPLICATION_SESSION_ID_COL));
		}
		cursor.close();
		return appInfo;
	}
}
