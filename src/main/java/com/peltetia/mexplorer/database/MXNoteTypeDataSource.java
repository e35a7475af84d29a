package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltetia.mexplorer.model.MXNoteType;

import java.util.ArrayList;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Reads and writes a project's MXNoteType objects as rows of the "NoteType" table. The category
 * is not stored.
 */
public class MXNoteTypeDataSource extends MXBaseDataSource {

	private String[] allColumns = { NOTE_TYPE_ID_COL, NOTE_TYPE_PROJECT_ID_COL,
			NOTE_TYPE_NAME_COL, NOTE_TYPE_COLOR_COL };

	/**
	 * Id is the key across all projects, so a note type stored before replaces its old row.
	 * Returns the row id, or -1 if the insert fails.
	 */
	public long insert(MXNoteType noteType) {
		ContentValues values = new ContentValues();
		values.put(NOTE_TYPE_ID_COL, noteType.noteTypeId);
		values.put(NOTE_TYPE_PROJECT_ID_COL, noteType.projectId);
		values.put(NOTE_TYPE_NAME_COL, noteType.noteName);
		values.put(NOTE_TYPE_COLOR_COL, noteType.noteColor);
		return database.insertWithOnConflict(TABLE_NOTE_TYPE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the number of rows removed, 0 when the project has none.
	 */
	public int deleteNoteTypeOfProject(String projectId) {
		return database.delete(TABLE_NOTE_TYPE, NOTE_TYPE_PROJECT_ID_COL + "=?",
				new String[] { projectId });
	}

	/**
	 * Null when not found.
	 */
	public MXNoteType noteTypeById(String noteTypeId) {
		ArrayList<MXNoteType> noteTypes = query(NOTE_TYPE_ID_COL + "=?", noteTypeId);
		return noteTypes.isEmpty() ? null : noteTypes.get(0);
	}

	/**
	 * In the order they were stored, which is by category.
	 */
	public ArrayList<MXNoteType> noteTypeOfProject(String projectId) {
		return query(NOTE_TYPE_PROJECT_ID_COL + "=?", projectId);
	}

	private ArrayList<MXNoteType> query(String selection, String arg) {
		ArrayList<MXNoteType> noteTypes = new ArrayList<MXNoteType>();
		Cursor cursor = database.query(TABLE_NOTE_TYPE, allColumns, selection,
				new String[] { arg }, null, null, "rowid");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MXNoteType noteType = new MXNoteType();
				noteType.noteTypeId = cursor.getString(cursor.getColumnIndex(NOTE_TYPE_ID_COL));
				noteType.projectId = cursor.getString(cursor.getColumnIndex(NOTE_TYPE_PROJECT_ID_COL));
				noteType.noteName = cursor.getString(cursor.getColumnIndex(NOTE_TYPE_NAME_COL));
				noteType.noteColor = cursor.getInt(cursor.getColumnIndex(NOTE_TYPE_COLOR_COL));
				noteTypes.add(noteType);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return noteTypes;
	}
}
