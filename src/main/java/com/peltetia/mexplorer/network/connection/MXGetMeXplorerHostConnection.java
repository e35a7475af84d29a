package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the login server with a GET to /explorer-host where the session server is, and stores its
 * "url" (absolute, no trailing slash) as the eXplorer host.
 */
public class MXGetMeXplorerHostConnection extends MXNetworkConnection {

	public MXGetMeXplorerHostConnection(MXNetworkActionListener listener) {
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		httpMethod = MXHttpMethod.GET;
		query = MXConfigs.sharedInstance().getqTestHost() + "/explorer-host";
	}

	@Override
	protected void createData() {

	}

	@Override
	protected void parseFailedResult(String msgError) {
		setResult(TextUtils.isEmpty(msgError) ? MXNetworkResponse.UNKNOWN_ERROR : msgError);
	}

	/**
	 * An answer without a url ends as a failure.
	 */
	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		try {
			MXConfigs.sharedInstance().seteXplorerHost(new JSONObject(response.resultBody).getString("url"));
			setResult(response);
		} catch (JSONException e) {
			e.printStackTrace();
			_requestFailed = true;
			parseFailedResult(e.getMessage());
		}
	}
}
