package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.peltetia.mexplorer.model.MXTimeLine;

import java.util.ArrayList;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes MXTimeLine objects as rows of the "TimeLine" table.
 */
public class MXTimelineDataSource extends MXBaseDataSource {

	private String[] allColumns = { TIME_LINE_ID_COL, TIME_LINE_SESSION_ID_COL,
			TIME_LINE_TIME_TYPE_ID_COL, TIME_LINE_TOTAL_TIME_COL, TIME_LINE_SERVER_ID_COL };

	/**
	 * Returns the new row id, or -1 if the insert fails. The session row must exist.
	 */
	public long insert(MXTimeLine timeLine) {
		ContentValues values = toValues(timeLine);
		values.put(TIME_LINE_ID_COL, timeLine.timeLineId);
		return database.insert(TABLE_TIME_LINE, null, values);
	}

	/**
	 * Returns the number of rows changed, 0 when no row has that id.
	 */
	public int update(MXTimeLine timeLine) {
		return database.update(TABLE_TIME_LINE, toValues(timeLine), TIME_LINE_ID_COL + "=?",
				new String[] { timeLine.timeLineId });
	}

	/**
	 * In insertion order, so the first is the one the session was created with.
	 */
	public ArrayList<MXTimeLine> timeLinesOfSession(String sessionId) {
		ArrayList<MXTimeLine> timeLines = new ArrayList<MXTimeLine>();
		Cursor cursor = database.query(TABLE_TIME_LINE, allColumns,
				TIME_LINE_SESSION_ID_COL + "=?", new String[] { sessionId }, null, null, "rowid");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				timeLines.add(cursorToTimeLine(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return timeLines;
	}

	private ContentValues toValues(MXTimeLine timeLine) {
		ContentValues values = new ContentValues();
		values.put(TIME_LINE_SESSION_ID_COL, timeLine.sessionId);
		values.put(TIME_LINE_TIME_TYPE_ID_COL, timeLine.timeTypeId);
		values.put(TIME_LINE_TOTAL_TIME_COL, timeLine.totalTime);
		values.put(TIME_LINE_SERVER_ID_COL, timeLine.serverId);
		return values;
	}

	/**
	 * The field initializer's random id is overwritten with the stored one.
	 */
	private MXTimeLine cursorToTimeLine(Cursor cursor) {
		MXTimeLine timeLine = new MXTimeLine();
		timeLine.timeLineId = cursor.getString(cursor.getColumnIndex(TIME_LINE_ID_COL));
		timeLine.sessionId = cursor.getString(cursor.getColumnIndex(TIME_LINE_SESSION_ID_COL));
		timeLine.timeTypeId = cursor.getString(cursor.getColumnIndex(TIME_LINE_TIME_TYPE_ID_COL));
		timeLine.totalTime = cursor.getInt(cursor.getColumnIndex(TIME_LINE_TOTAL_TIME_COL));
		timeLine.serverId = cursor.getString(cursor.getColumnIndex(TIME_LINE_SERVER_ID_COL));
		return timeLine;
	}
}
