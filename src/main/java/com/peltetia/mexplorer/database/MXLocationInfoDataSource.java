package com.peltetia.mexplorer.database;

import android.content.ContentValues;

import com.peltetia.mexplorer.model.MXLocationInformation;

import java.util.UUID;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Writes the location of a session as rows of the "LocationInfo" table.
 */
public class MXLocationInfoDataSource extends MXBaseDataSource {

	/**
	 * The text key is a new random id. Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(MXLocationInformation locInfo) {
		ContentValues values = new ContentValues();
		values.put(LOC_INFO_ID_COL, UUID.randomUUID().toString());
		values.put(LOC_INFO_SESSION_ID_COL, locInfo.sessionId);
		values.put(LOC_INFO_LATITUDE_COL, locInfo.latitude);
		values.put(LOC_INFO_LONGITUDE_COL, locInfo.longitude);
		values.put(LOC_INFO_FEATURE_COL, locInfo.feature);
		values.put(LOC_INFO_STREET_COL, locInfo.street);
		values.put(LOC_INFO_DISTRICT_COL, locInfo.district);
		values.put(LOC_INFO_CITY_COL, locInfo.city);
		values.put(LOC_INFO_COUNTRY_COL, locInfo.country);
		return database.insert(TABLE_LOC_INFO, null, values);
	}
}
