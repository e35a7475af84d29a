/*
 * Both methods work on the database field that MXBaseDataSource.open() sets, so open() must come
 * first and neither works after close(). insert copies each MXSystemInformation field into its own
 * column, and sysInfoBySessionId rebuilds the object from the first row found for a session id.
 */
package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.peltetia.mexplorer.model.MXSystemInformation;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes the device information of a session as rows of the "SystemInfo" table.
 * SQLite assigns the Id.
 */
public class MXSystemInfoDataSource extends MXBaseDataSource {

	/**
	 * The row's Id is not among these, so a loaded object carries no row id.
	 */
	private String[] allColumns = { SYSTEM_INFO_PLATFORM_COL, SYSTEM_INFO_OSVERSION_COL,
			SYSTEM_INFO_OSAPI_COL, SYSTEM_INFO_MODEL_COL, SYSTEM_INFO_RESOLUTION_COL,
			SYSTEM_INFO_CPU_COL, SYSTEM_INFO_CPU_FREQ_COL, SYSTEM_INFO_TOTAL_DISK_SPACE_COL,
			SYSTEM_INFO_FREE_DISK_SPACE_COL, SYSTEM_INFO_AVAILABLE_RAM_COL,
			SYSTEM_INFO_TOTAL_RAM_COL, SYSTEM_INFO_SESSION_ID_COL };

	/**
	 * Returns the new row id, or -1 if the insert fails. The session row must exist.
	 */
	public long insert(MXSystemInformation sysInfo) {
		ContentValues values = new ContentValues();
		values.put(SYSTEM_INFO_PLATFORM_COL, sysInfo.platform);
		values.put(SYSTEM_INFO_OSVERSION_COL, sysInfo.osVersion);
		values.put(SYSTEM_INFO_OSAPI_COL, sysInfo.osApi);
		values.put(SYSTEM_INFO_MODEL_COL, sysInfo.model);
		values.put(SYSTEM_INFO_RESOLUTION_COL, sysInfo.resolution);
		values.put(SYSTEM_INFO_CPU_COL, sysInfo.cpu);
		values.put(SYSTEM_INFO_CPU_FREQ_COL, sysInfo.cpuFrequency);
		values.put(SYSTEM_INFO_TOTAL_DISK_SPACE_COL, sysInfo.totalDiskSpace);
		values.put(SYSTEM_INFO_FREE_DISK_SPACE_COL, sysInfo.freeDiskSpace);
		values.put(SYSTEM_INFO_AVAILABLE_RAM_COL, sysInfo.availableRAM);
		values.put(SYSTEM_INFO_TOTAL_RAM_COL, sysInfo.totalRAM);
		values.put(SYSTEM_INFO_SESSION_ID_COL, sysInfo.sessionId);
		// A plain insert returns -1 on a constraint violation rather than replacing the existing
		// row.
		return database.insert(TABLE_SYSTEM_INFO, null, values);
	}

	/**
	 * Null when the session has no row.
	 */
	public MXSystemInformation sysInfoBySessionId(String sessionId) {
		MXSystemInformation sysInfo = null;
		// There is no ORDER BY, so if a session has several rows, the one returned is whichever
		// SQLite yields first.
		Cursor cursor = database.query(TABLE_SYSTEM_INFO, allColumns,
				SYSTEM_INFO_SESSION_ID_COL + "=?", new String[] { sessionId }, null, null, null);
		// moveToFirst is false on an empty result, which leaves sysInfo null.
		if (cursor.moveToFirst()) {
			sysInfo = new MXSystemInformation();
			// Every column is fetched by its name's index, and each name is in allColumns, so none
			// resolves to -1.
			sysInfo.platform = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_PLATFORM_COL));
			sysInfo.osVersion = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_OSVERSION_COL));
			sysInfo.osApi = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_OSAPI_COL));
			sysInfo.model = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_MODEL_COL));
			sysInfo.resolution = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_RESOLUTION_COL));
			sysInfo.cpu = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_CPU_COL));
			sysInfo.cpuFrequency = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_CPU_FREQ_COL));
			sysInfo.totalDiskSpace = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_TOTAL_DISK_SPACE_COL));
			sysInfo.freeDiskSpace = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_FREE_DISK_SPACE_COL));
			sysInfo.availableRAM = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_AVAILABLE_RAM_COL));
			sysInfo.totalRAM = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_TOTAL_RAM_COL));
			sysInfo.sessionId = cursor.getString(cursor.getColumnIndex(SYSTEM_INFO_SESSION_ID_COL));
		}
		// The cursor is closed whether or not a row was found, after all fields have been copied
		// out of it.
		cursor.close();
		return sysInfo;
	}
}
