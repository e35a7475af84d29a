package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkResponse;

/**
 * Base of the requests to the session server (MXConfigs.geteXplorerHost). Besides the token it
 * names the client and the API version in the headers.
 */
public abstract class MXExplorerConnection extends MXNetworkConnection {

	/**
	 * Runs in the base constructor, so subclasses that never call super still send these headers.
	 */
	@Override
	protected void createRequestHeaders() {
		super.createRequestHeaders();
		clientName = CLIENT_NAME;
		clientVersion = MXConfigs.sharedInstance().geteXplorerVersion();
		apiVersion = API_VER1;
	}

	/**
	 * The listeners get the message, or a general one when the request failed without any.
	 */
	@Override
	protected void parseFailedResult(String msgError) {
		setResult(TextUtils.isEmpty(msgError) ? MXNetworkResponse.UNKNOWN_ERROR : msgError);
	}
}
