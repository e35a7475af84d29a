package com.peltetia.mexplorer.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.util.MXUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of the data sources. Every instance works on one shared connection to the "mexplorer"
 * database, opened on first use and kept open for the life of the process. SQLiteDatabase
 * serialises its own use, so the UI, AsyncTask, Timer and network threads may use it at once;
 * close() therefore only drops this instance's reference and never closes the connection under
 * another thread.
 */
public class MXBaseDataSource {
	static MXDatabaseHelper _helper;

	protected SQLiteDatabase database;

	public void open() {
		database = sharedHelper().getWritableDatabase();
	}

	public void close() {
		database = null;
	}

	/**
	 * Built on the application context the first time any data source opens.
	 */
	static synchronized MXDatabaseHelper sharedHelper() {
		if (_helper == null) {
			_helper = new MXDatabaseHelper(MXApplicationManager.sharedInstance().getApplicationContext());
		}
		return _helper;
	}

	/**
	 * Dates are stored as MXUtils.convertDateToString text. As for annotations, one that cannot
	 * be parsed reads as now so the row still loads.
	 */
	static Date readDate(Cursor cursor, String column) {
		try {
			return MXUtils.convertStringToDate(cursor.getString(cursor.getColumnIndex(column)));
		} catch (ParseException e) {
			e.printStackTrace();
			return Calendar.getInstance().getTime();
		}
	}
}
