package com.peltetia.mexplorer.database;

import android.content.ContentValues;

import com.peltetia.mexplorer.model.MXNetworkInformation;

import java.util.UUID;

import static com.peltetia.mexplorer.database.MXDatabaseHelper.*;

/**
 * Writes the network information of a session as rows of the "NetInfo" table.
 */
public class MXNetworkInfoDataSource extends MXBaseDataSource {

	/**
	 * The text key is a new random id. Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(MXNetworkInformation netInfo) {
		ContentValues values = new ContentValues();
		values.put(NET_INFO_ID_COL, UUID.randomUUID().toString());
		values.put(NET_INFO_SESSION_ID_COL, netInfo.sessionId);
		values.put(NET_INFO_MAC_ADDRESS_COL, netInfo.macAddress);
		values.put(NET_INFO_IP_ADDRESS_COL, netInfo.ipAddress);
		values.put(NET_INFO_SSID_COL, netInfo.ssid);
		values.put(NET_INFO_BSSID_COL, netInfo.bssid);
		values.put(NET_INFO_CARRIER_COL, netInfo.carrierName);
		values.put(NET_INFO_CARRIER_NETWORK_CODE_COL, netInfo.carrierNetworkCode);
		values.put(NET_INFO_CARRIER_COUNTRY_CODE_COL, netInfo.carrierCountryCode);
		return database.insert(TABLE_NET_INFO, null, values);
	}
}
