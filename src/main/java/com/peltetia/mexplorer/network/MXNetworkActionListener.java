package com.peltetia.mexplorer.network;

import com.peltetia.mexplorer.network.connection.MXNetworkConnection;

/**
 * Receives the outcome of a connection on the main looper. Failure data is the message to show.
 */
public interface MXNetworkActionListener {
	void onNetworkTaskSucceeded(MXNetworkConnection connection, Object data);

	void onNetworkTaskFailed(MXNetworkConnection connection, Object data);
}
