package com.peltetia.mexplorer.network;

import android.os.Handler;
import android.os.Looper;

import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXLog;

/**
 * Runs connections on background threads and hands their outcome back on the main looper.
 * Connections hold it only softly, so the shared instance is kept here.
 */
public class MXNetworkCommunicator {
	private static MXNetworkCommunicator _instance;

	public static MXNetworkCommunicator sharedInstance() {
		if (_instance == null) {
			_instance = new MXNetworkCommunicator();
		}
		return _instance;
	}

	/**
	 * Returns at once, so listeners added right after this call still hear the outcome.
	 */
	public void execute(MXNetworkConnection connection) {
		connection.setNetworkCommunicator(this);
		new Thread(connection, connection.getTaskIdentify()).start();
	}

	/**
	 * Called by the connection on its own thread once the result is parsed. The listeners run on
	 * the main looper and are dropped afterwards.
	 */
	public void handleNetworkRequest(final MXNetworkConnection connection, final boolean failed, Object result) {
		MXLog.Log(MXLog.LogType.WebService, "End task id=" + connection.getTaskIdentify() + (failed ? " failed" : " succeeded"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failed) {
					connection.fireFailAction();
				} else {
					connection.fireCompleteAction();
				}
				connection.cleanup();
			}
		});
	}
}
