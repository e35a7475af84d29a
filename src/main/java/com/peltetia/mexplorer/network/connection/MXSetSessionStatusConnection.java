/*
 * Sends a session's new status and its recorded duration to the session server with a PUT.
 * createData reads the session that createHttpParameters loaded, so that step must come first.
 * Only when the server accepts "completed" is the session marked Completed, both in storage and on
 * the active session.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves a session's status on the server with a PUT to /sessions/<serverId>/status, sending the
 * status and the recorded duration. Once "completed" is accepted, the stored session (and the
 * active one) is marked Completed.
 */
public class MXSetSessionStatusConnection extends MXExplorerConnection {
	private String _sessionId;
	private String _status;
	/**
	 * Set only in createHttpParameters; if createData ran before it, reading the duration would
	 * throw a NullPointerException.
	 */
	private MXSession _session;

	public MXSetSessionStatusConnection(String sessionId, String status) {
		_sessionId = sessionId;
		_status = status;
	}

	@Override
	protected void createHttpParameters() {
		_session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		executorToken = _session.executorToken;
		httpMethod = MXHttpMethod.PUT;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + _session.serverId + "/status";
		contentType = "application/json;charset=UTF-8";
	}

	@Override
	protected void createData() {
		try {
			jsonString = new JSONObject().put("status", _status).put("actual_duration", _session.duration).toString();
			_requestEntity = new StringEntity(jsonString, "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		// Any other status, such as "running", changes nothing locally.
		if (MXSession.SESSION_STATUS_COMPLETED.equals(_status)) {
			MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
			session.status = MXEnum.MXSessionStatus.MXSessionStatusCompleted;
			// A negative result means the row was not written; this is only logged, and the
			// listeners still get the response.
			if (MXDataManager.sharedInstance().updateSession(session) < 0) {
				MXLog.Log(MXLog.LogType.General, "Could not update session");
			}
			MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
			// The active session is set too, but only when its id matches.
			if (activeSession != null && _sessionId.equals(activeSession.sessionId)) {
				activeSession.status = MXEnum.MXSessionStatus.MXSessionStatusCompleted;
			}
		}
		setResult(response);
	}
}
