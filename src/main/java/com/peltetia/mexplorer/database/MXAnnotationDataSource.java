/*
 * Maps MXAnnotation objects to rows of the "Annotation" table through the inherited database
 * handle. Rows are keyed by the AnnotationId string and grouped by ScreenId. insert and update
 * flatten point fields to text with MXPoint.toString, the type to its int value and the date to a
 * string. cursorToAnnotation reverses that mapping for the list queries all and
 * annotationOfScreen. A stored date that fails to parse comes back as the current time.
 */
package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class MXAnnotationDataSource extends MXBaseDataSource {

	// Database fields
	private String[] allColumns = { "AnnotationId",
			"ScreenId",
			"AnnotationType",
			"Description", "ZIndex",
			"OrderNumber", "Points",
			"StartPoint", "EndPoint",
			"AnchorPoint", "Left",
			"Top", "Width",
			"Height", "Opacity",
			"Color", "Size",
			"Name", "Content",
			"CreatedDate" };

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
	 * annotation.type must be non-null, because intValue is called on it.
	 */
	public long insert(MXAnnotation annotation) {

		ContentValues values = new ContentValues();
		values.put("AnnotationId", annotation.id);
		values.put("ScreenId", annotation.screenId);
		values.put("AnnotationType", annotation.type.intValue());
		values.put("Description", annotation.description);
		values.put("ZIndex", annotation.zIndex);
		values.put("OrderNumber", annotation.orderNumber);
		values.put("Points",
				MXPoint.toString(annotation.points));
		values.put("StartPoint",
				MXPoint.toString(annotation.startPoint));
		values.put("EndPoint",
				MXPoint.toString(annotation.endPoint));
		values.put("AnchorPoint",
				MXPoint.toString(annotation.anchorPoint));
		values.put("Left", annotation.left);
		values.put("Top", annotation.top);
		values.put("Width", annotation.width);
		values.put("Height", annotation.height);
		values.put("Opacity", annotation.opacity);
		values.put("Color", annotation.color);
		values.put("Size", annotation.size);
		values.put("Name", annotation.name);
		values.put("Content", annotation.content);
		values.put("CreatedDate",
				MXUtils.convertDateToString(annotation.createDate));

		return database.insert("Annotation", null, values);
	}

	/**
	 * Writes the same columns as insert, including AnnotationId itself, to the rows whose
	 * AnnotationId matches. Returns the number of rows changed, so 0 means no row had that id.
	 */
	public int update(MXAnnotation annotation) {

		ContentValues values = new ContentValues();
		values.put("AnnotationId", annotation.id);
		values.put("ScreenId", annotation.screenId);
		values.put("AnnotationType", annotation.type.intValue());
		values.put("Description", annotation.description);
		values.put("ZIndex", annotation.zIndex);
		values.put("OrderNumber", annotation.orderNumber);
		values.put("Points",
				MXPoint.toString(annotation.points));
		values.put("StartPoint",
				MXPoint.toString(annotation.startPoint));
		values.put("EndPoint",
				MXPoint.toString(annotation.endPoint));
		values.put("AnchorPoint",
				MXPoint.toString(annotation.anchorPoint));
		values.put("Left", annotation.left);
		values.put("Top", annotation.top);
		values.put("Width", annotation.width);
		values.put("Height", annotation.height);
		values.put("Opacity", annotation.opacity);
		values.put("Color", annotation.color);
		values.put("Size", annotation.size);
		values.put("Name", annotation.name);
		values.put("Content", annotation.content);
		values.put("CreatedDate",
				MXUtils.convertDateToString(annotation.createDate));

		return database.update("Annotation", values,
				"AnnotationId = ?",
				new String[] { String.valueOf(annotation.id) });
	}

	/**
	 * Returns the count of rows removed, which is 0 when the id is absent.
	 */
	public int delete(String id) {
		return database.delete("Annotation",
				"AnnotationId = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * With no selection the query returns every row, in no guaranteed order. An empty table makes
	 * moveToFirst false and yields an empty list.
	 */
	public ArrayList<MXAnnotation> all() {
		ArrayList<MXAnnotation> annotations = new ArrayList<MXAnnotation>();

		Cursor cursor = database.query("Annotation",
				allColumns, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MXAnnotation annotation = cursorToAnnotation(cursor);
				annotations.add(annotation);
				cursor.moveToNext();
			}
		}

		// Make sure to close the cursor
		cursor.close();
		return annotations;
	}

	public ArrayList<MXAnnotation> annotationOfScreen(String screenId) {
		ArrayList<MXAnnotation> annotations = new ArrayList<MXAnnotation>();

		// The screen id is bound as an argument rather than concatenated into the clause.
		// Otherwise the walk matches all().
		Cursor cursor = database.query("Annotation",
				allColumns, "ScreenId=?",
				new String[] { screenId }, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				MXAnnotation annotation = cursorToAnnotation(cursor);
				annotations.add(annotation);
				cursor.moveToNext();
			}
		}

		// Make sure to close the cursor
		cursor.close();
		return annotations;
	}
	/**
	 * Returns the int row count from delete, widened to long.
	 */
	public long deleteAnnotationOfScreen(String screenId){
		return database.delete("Annotation",
				"ScreenId=?",
				new String[] { screenId });
	}

	/**
	 * Reads only the cursor's current row and does not move it. Columns are looked up by name, so
	 * each one read here must appear in allColumns, or getColumnIndex returns -1.
	 */
	private MXAnnotation cursorToAnnotation(Cursor cursor) {
		MXAnnotation annotation = new MXAnnotation();
		annotation.id = cursor.getString(cursor
				.getColumnIndex("AnnotationId"));
		annotation.screenId = cursor.getString(cursor
				.getColumnIndex("ScreenId"));
		// fromInt reverses the intValue that insert and update store.
		annotation.type = MXEnum.MXAnnotationType.fromInt(cursor.getInt(cursor
				.getColumnIndex("AnnotationType")));
		annotation.description = cursor.getString(cursor
				.getColumnIndex("Description"));
		annotation.zIndex = cursor.getInt(cursor
				.getColumnIndex("ZIndex"));
		annotation.orderNumber = cursor.getInt(cursor
				.getColumnIndex("OrderNumber"));
		// Points holds a list, read with parseArray, while the other three point columns each hold
		// a single point read with parse.
		annotation.points = MXPoint.parseArray(cursor.getString(cursor
				.getColumnIndex("Points")));
		annotation.startPoint = MXPoint.parse(cursor.getString(cursor
				.getColumnIndex("StartPoint")));
		annotation.endPoint = MXPoint.parse(cursor.getString(cursor
				.getColumnIndex("EndPoint")));
		annotation.anchorPoint = MXPoint.parse(cursor.getString(cursor
				.getColumnIndex("AnchorPoint")));
		annotation.left = cursor.getFloat(cursor
				.getColumnIndex("Left"));
		annotation.top = cursor.getFloat(cursor
				.getColumnIndex("Top"));
		annotation.width = cursor.getFloat(cursor
				.getColumnIndex("Width"));
		annotation.height = cursor.getFloat(cursor
				.getColumnIndex("Height"));
		annotation.opacity = cursor.getFloat(cursor
				.getColumnIndex("Opacity"));
		annotation.color = cursor.getInt(cursor
				.getColumnIndex("Color"));
		annotation.size = cursor.getFloat(cursor
				.getColumnIndex("Size"));
		annotation.name = cursor.getString(cursor
				.getColumnIndex("Name"));
		annotation.content = cursor.getString(cursor
				.getColumnIndex("Content"));

		try {
			annotation.createDate = MXUtils.convertStringToDate(cursor
					.getString(cursor
							.getColumnIndex("CreatedDate")));
		} catch (ParseException e) {
			e.printStackTrace();
			// A date string that cannot be parsed does not abort the row; the annotation gets the
			// current time instead.
			annotation.createDate = Calendar.getInstance().getTime();
		}

		return annotation;
	}
}
