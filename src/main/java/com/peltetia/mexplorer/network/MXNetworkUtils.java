/*
 * Reports whether the device has an active network that is connected, as read from the platform's
 * connectivity service.
 */
package com.peltetia.mexplorer.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MXNetworkUtils {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean hasInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
