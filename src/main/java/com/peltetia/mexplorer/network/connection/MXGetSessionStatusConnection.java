package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a session from the server with a GET to /sessions/<serverId>. The listeners get its
 * "status" ("running", "completed", "reviewed"), or "" when the answer has none. A session the
 * server no longer has fails with status code 404.
 */
public class MXGetSessionStatusConnection extends MXExplorerConnection {
	private String _sessionId;

	public MXGetSessionStatusConnection(String sessionId) {
		_sessionId = sessionId;
	}

	@Override
	protected void createHttpParameters() {
		MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		executorToken = session.executorToken;
		httpMethod = MXHttpMethod.GET;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + session.serverId;
	}

	@Override
	protected void createData() {

	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		String status = "";
		try {
			status = new JSONObject(response.resultBody).optString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(status);
	}
}
