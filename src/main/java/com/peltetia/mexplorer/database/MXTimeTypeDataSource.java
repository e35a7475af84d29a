package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltetia.mexplorer.model.MXTimeType;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes a project's MXTimeType as rows of the "TimeType" table. The category is not
 * stored.
 */
public class MXTimeTypeDataSource extends MXBaseDataSource {

	private String[] allColumns = { TIME_TYPE_ID_COL, TIME_TYPE_PROJECT_ID_COL,
			TIME_TYPE_NAME_COL, TIME_TYPE_COLOR_COL };

	/**
	 * Id is the key across all projects, so a time type stored before replaces its old row.
	 * Returns the row id, or -1 if the insert fails.
	 */
	public long insert(MXTimeType timeType) {
		ContentValues values = new ContentValues();
		values.put(TIME_TYPE_ID_COL, timeType.timeTypeId);
		values.put(TIME_TYPE_PROJECT_ID_COL, timeType.projectId);
		values.put(TIME_TYPE_NAME_COL, timeType.timeTypeName);
		values.put(TIME_TYPE_COLOR_COL, timeType.timeTypeColor);
		return database.insertWithOnConflict(TABLE_TIME_TYPE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the number of rows removed, 0 when the project has none.
	 */
	public int deleteTimeTypeOfProject(String projectId) {
		return database.delete(TABLE_TIME_TYPE, TIME_TYPE_PROJECT_ID_COL + "=?",
				new String[] { projectId });
	}

	/**
	 * Null when not found; a timeline of a project without a time type has a null id, which finds
	 * nothing.
	 */
	public MXTimeType getTimeTypeById(String timeTypeId) {
		if (timeTypeId == null) {
			return null;
		}
		return first(TIME_TYPE_ID_COL + "=?", timeTypeId);
	}

	/**
	 * The project's time type, null when it has none.
	 */
	public MXTimeType timeTypeOfProject(String projectId) {
		return first(TIME_TYPE_PROJECT_ID_COL + "=?", projectId);
	}

	private MXTimeType first(String selection, String arg) {
		MXTimeType timeType = null;
		Cursor cursor = database.query(TABLE_TIME_TYPE, allColumns, selection,
				new String[] { arg }, null, null, null);
		if (cursor.moveToFirst()) {
			timeType = new MXTimeType();
			timeType.timeTypeId = cursor.getString(cursor.getColumnIndex(TIME_TYPE_ID_COL));
			timeType.projectId = cursor.getString(cursor.getColumnIndex(TIME_TYPE_PROJECT_ID_COL));
			timeType.timeTypeName = cursor.getString(cursor.getColumnIndex(TIME_TYPE_NAME_COL));
			timeType.timeTypeColor = cursor.getInt(cursor.getColumnIndex(TIME_TYPE_COLOR_COL));
		}
		cursor.close();
		return timeType;
	}
}
