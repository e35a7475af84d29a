/*
 * Updates an already uploaded session on the server with a PUT and writes the answer back to local
 * storage. The inherited createHttpParameters runs first, and then the URL and verb are replaced;
 * createData builds a JSON body whose fields depend on the planned-session flag. On success the
 * session is reloaded by id, gets the returned owner token, is marked uploaded when its version is
 * not newer than _updateVersion, is saved, and then its time lines and screens are synced.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXUpdateSessionConnection extends MXCreateSessionConnection {

	/**
	 * When false, only the duration and time line are sent and the descriptive fields are left
	 * unchanged on the server.
	 */
	private boolean _isPlannedSession = false;

	public MXUpdateSessionConnection(String sessionId) {
		super(sessionId);
	}

	protected void createHttpParameters() {
		super.createHttpParameters();
		// Uses the server id, so for example host + "/sessions/42" is the target.
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + _session.serverId;		
		httpMethod = MXHttpMethod.PUT;
	}
	
	protected void createData(){
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put("actual_duration", _session.duration);
			// do not update field below for unplanned session
			if (_isPlannedSession) {
				mainObject.put("edit_user", _session.username);
				mainObject.put("tester_name", _session.testerName);
				JSONObject document = getDoc();
				mainObject.put("doc", document);
				String captureDate = MXUtils.convertDateToStringUTC(_session.createdDate);
				mainObject.put("captured_date", captureDate);
				if (document != null) {
					// The same captured date is written both at the top level and inside doc.
					document.put("captured_date", captureDate);
				}
				mainObject.put("sys_info", getSysInfo(_session.sysInfo));
				mainObject.put("app_infos", getAppInfo(_session.appInfo));			
			}
			
			// The single time line is wrapped in a one-element list to match getTimeLines.
			ArrayList<MXTimeLine> listTimeLine = new ArrayList<MXTimeLine>();
			listTimeLine.add(_session.timeLine);
			mainObject.put("time_lines", getTimeLines(listTimeLine));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jsonString = mainObject.toString();
		try {
			// If the charset cannot be used, the PUT goes out without a body.
			_requestEntity = new StringEntity(jsonString, HTTP.UTF_8);
		} catch (UnsupportedCharsetException e) {
			_requestEntity = null;
			e.printStackTrace();
		}
		
	}
	
	protected void parseSucceededResult(MXNetworkResponse response) {
		MXLog.Log(LogType.WebService, "Update Session success : " + response.resultBody);
		try {
			JSONObject mainObject = new JSONObject(response.resultBody);
			// Reloads the session by its local id so that local changes made while the request ran
			// are kept.
			_session = MXDataManager.sharedInstance().getSessionById(_session.sessionId);
			
			if (mainObject.has("owner_token")) {
				String ownerToken = mainObject.get("owner_token").toString();
				_session.executorToken = ownerToken;
			}
			
			// For example version 3 with _updateVersion 3 becomes uploaded; version 4 keeps its
			// current status.
			if (_session.version <= _updateVersion)
				_session.status = MXEnum.MXSessionStatus.MXSessionStatusUploaded;
			
			long id = MXDataManager.sharedInstance().updateSession(_session);
			// Time lines are read from the answer only if the local save returned an id of zero or
			// more.
			if (id >= 0) {
				JSONArray listTimeLineJson = new JSONArray(mainObject.getString("time_lines"));
				updateTimeLine(listTimeLineJson);
				_session.syncScreens();
			} else {
				MXLog.Log(LogType.General, "Could not update session");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called even after a JSON error, so the communicator always receives the raw response.
		setResult(response);
	}

	public void setIsPlannedSession(boolean isPlannedSession) {
		_isPlannedSession = isPlannedSession;
	}
}
