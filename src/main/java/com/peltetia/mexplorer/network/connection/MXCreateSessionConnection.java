/*
 * Builds and sends the POST that registers a locally recorded session with the server, then writes
 * the server's ids back to the local database. The constructor loads the session from
 * MXDataManager with its system info, app info and selected timeline, and records its version.
 * createHttpParameters and createData then build the request from that state, using getDoc,
 * getSysInfo, getAppInfo and getTimeLines for the nested parts. On success, parseSucceededResult
 * stores the server id and owner token on the session and calls updateTimeLine to copy server
 * timeline ids onto the matching local rows.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXColor;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXCreateSessionConnection extends MXExplorerConnection
{
	/**
	 * Session being uploaded; it is replaced with a fresh copy from the database when the response
	 * arrives.
	 */
	protected MXSession _session;
	/**
	 * Session version at construction; a higher version in the database later means the session
	 * changed while the request was in flight.
	 */
	protected int _updateVersion;
	
	public MXCreateSessionConnection(String sessionId)
	{
		_session = MXDataManager.sharedInstance().getSessionById(sessionId);
		_session.sysInfo = MXDataManager.sharedInstance().sysInfoBySessionId(sessionId);
		_session.appInfo = MXDataManager.sharedInstance().appInfoBySessionId(sessionId);
		_session.timeLine = MXDataManager.sharedInstance().selectedTimeLineOfSession(sessionId);
		_updateVersion = _session.version;
		
		// update current created and modified date time to now
		_session.createdDate = Calendar.getInstance().getTime();
		_session.modifiedDate = _session.createdDate;
		
		// Identifier joins the class name and the local session id, e.g.
		// MXCreateSessionConnection_abc for session abc.
		_identify = getClass().getSimpleName() + "_" + _session.sessionId;
		
		// Reuses an executor token the session already holds; otherwise the inherited value is
		// left as it is.
		if (!TextUtils.isEmpty(_session.executorToken))
		{
			this.executorToken = _session.executorToken;
		}
	}
	
	@Override
	protected void createHttpParameters()
	{
		httpMethod = MXNetworkConnection.MXHttpMethod.POST;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions";
		contentType = "application/json;charset=UTF-8";
		clientName = CLIENT_NAME;
		apiVersion = API_VER1;
	}
	
	@Override
	protected void createData()
	{
		JSONObject sessionJsonObject = new JSONObject();
		
		// A JSONException skips the remaining fields, yet the partly filled object is still
		// serialized below.
		try
		{			
			sessionJsonObject.put("project_id", _session.projectId);
			sessionJsonObject.put("owner_user", _session.username);
			sessionJsonObject.put("edit_user", _session.username);
			sessionJsonObject.put("tester_name", _session.testerName);
			sessionJsonObject.put("title", _session.title);
			sessionJsonObject.put("desc", _session.description);
			sessionJsonObject.put("actual_duration", _session.duration);
			sessionJsonObject.put("status", "running");
			
			JSONObject doc = getDoc();
			sessionJsonObject.put("doc", doc);
			sessionJsonObject.put("sys_info", getSysInfo(_session.sysInfo));
			sessionJsonObject.put("app_infos", getAppInfo(_session.appInfo));
			
			// getTimeLines takes a list, so the single selected timeline is wrapped in a
			// one-element list.
			ArrayList<MXTimeLine> timeLines = new ArrayList<MXTimeLine>();
			timeLines.add(_session.timeLine);
			sessionJsonObject.put("time_lines", getTimeLines(timeLines));
			
			// The top-level captured_date uses the UTC converter, while getDoc writes it with
			// MXUtils.convertDateToString; the doc's is then replaced with the UTC one.
			String created_date = MXUtils.convertDateToStringUTC(_session.createdDate);
			sessionJsonObject.put("captured_date", created_date);
			if (doc != null)
			{
				doc.put("captured_date", created_date);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		jsonString = sessionJsonObject.toString();
		// If the charset is rejected, the entity stays null while jsonString still holds the body.
		try
		{
			_requestEntity = new StringEntity(jsonString, "UTF-8");
		}
		catch (UnsupportedCharsetException e)
		{
			_requestEntity = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new doc object holding the capture date and the configured eXplorer version.
	 */
	protected JSONObject getDoc()
	{
		JSONObject docJsonObject = new JSONObject();
		try
		{
			docJsonObject.put("captured_date", MXUtils.convertDateToString(_session.createdDate));
			docJsonObject.put("version", MXConfigs.sharedInstance().geteXplorerVersion());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return docJsonObject;
	}
	
	protected JSONObject getSysInfo(MXSystemInformation sysInfo)
	{
		JSONObject sysInfoJsonObject = new JSONObject();
		try
		{
			sysInfoJsonObject.put("platform", sysInfo.platform);
			sysInfoJsonObject.put("model", sysInfo.model);
			sysInfoJsonObject.put("os", sysInfo.osVersion);
			sysInfoJsonObject.put("cpu", sysInfo.cpu);
			sysInfoJsonObject.put("available_ram", sysInfo.availableRAM);
			sysInfoJsonObject.put("ram", sysInfo.totalRAM);
			sysInfoJsonObject.put("resolutions", sysInfo.resolution);
			sysInfoJsonObject.put("total_disk_space", sysInfo.totalDiskSpace);
			sysInfoJsonObject.put("free_disk_space", sysInfo.freeDiskSpace);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sysInfoJsonObject;
	}
	
	/**
	 * Wraps the application information in a one-element array for the app_infos key.
	 */
	protected JSONArray getAppInfo(MXApplicationInformation appInfo)
	{
		JSONArray appInfoArray = new JSONArray();
		JSONObject appInfoJsonObject = new JSONObject();
		try
		{				
			appInfoJsonObject.put("version", appInfo.version);
			appInfoJsonObject.put("name", appInfo.name);
			appInfoJsonObject.put("package", appInfo.packageName);
			// both times are filled with the current time
			Date date = Calendar.getInstance().getTime();
			appInfoJsonObject.put("first_action_time", MXUtils.convertDateToString(date));
			appInfoJsonObject.put("file_last_modified", MXUtils.convertDateToString(date));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		appInfoArray.put(appInfoJsonObject);
		return appInfoArray;
	}
	
	/**
	 * Serializes each timeline as its total time, local id, color as a hex string and time type
	 * name, plus a time_type copy of those same four fields. A timeline whose put fails is left
	 * out of the array.
	 */
	protected JSONArray getTimeLines(ArrayList<MXTimeLine> timeLines)
	{
		JSONArray timeLineArray = new JSONArray();
		for (MXTimeLine timeLine : timeLines)
		{
			JSONObject jsonObject = new JSONObject();
			try
			{				
				jsonObject.put("total_time", timeLine.totalTime);
				jsonObject.put("id", timeLine.timeLineId);
				jsonObject.put("color", MXColor.intColorToHexaString(timeLine.getTimeType().timeTypeColor));
				jsonObject.put("name", timeLine.getTimeType().timeTypeName);
				
				// The copy is parsed from text, so the nested object is separate and does not
				// contain its parent.
				JSONObject jsonObjectTimeType = new JSONObject(jsonObject.toString());
				jsonObject.put("time_type", jsonObjectTimeType);
				
				timeLineArray.put(jsonObject);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return timeLineArray;
	}
	
	@Override
	protected void parseFailedResult(String errorMessage)
	{
		setResult(errorMessage);
	}
	
	@Override
	protected void parseSucceededResult(MXNetworkResponse response)
	{
		// A missing id, owner_token or time_lines throws JSONException, which skips every local
		// update; setResult still runs afterwards.
		try
		{
			JSONObject responseJsonObject = new JSONObject(response.resultBody);
			String serverId = responseJsonObject.get("id").toString();
			String owner_token = responseJsonObject.get("owner_token").toString();
			JSONArray timeLineJsonArray = new JSONArray(responseJsonObject.getString("time_lines"));
			if (!TextUtils.isEmpty(serverId))
			{
				// Rereads the session so the version check and the update use the database's
				// current state rather than the copy loaded at construction.
				_session = MXDataManager.sharedInstance().getSessionById(_session.sessionId);
				// user might stop a session before this connection succeeded.
				// in that case, we won't update session status here
				if (_session.version <= _updateVersion)
				{
					_session.status = MXEnum.MXSessionStatus.MXSessionStatusUploaded;
					
					// The active in-memory session is patched too, so it matches the uploaded row.
					MXSession currentSession = MXDataManager.sharedInstance().getActiveSession();
					if (currentSession != null && _session.sessionId.equals(currentSession.sessionId))
					{
						currentSession.serverId = serverId;
						currentSession.executorToken = owner_token;
						currentSession.status = MXEnum.MXSessionStatus.MXSessionStatusUploaded;
					}
				}
				// Server id and token are stored even when the status was left unchanged, so a
				// stopped session keeps its link to the server record.
				_session.serverId = serverId;
				_session.executorToken = owner_token;
				// Timelines are only updated when the session row was saved, which a non-negative
				// return signals.
				if (MXDataManager.sharedInstance().updateSession(_session) >= 0)
				{
					updateTimeLine(timeLineJsonArray);
				}
				else
				{
					MXLog.Log(MXLog.LogType.General, "Could not update session");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		setResult(response);
	}
	
	/**
	 * Gives each local timeline without a server id the id of the response entry whose time_type
	 * id equals the local timeline id, which is the value getTimeLines sent in time_type.
	 * Timelines that already hold a server id are skipped, and if several entries match, each is
	 * written and the last one wins.
	 */
	protected void updateTimeLine(JSONArray timeLineJsonArray)
	{
		ArrayList<MXTimeLine> timeLinesInDB = MXDataManager.sharedInstance().timeLinesOfSession(_session.sessionId);
		if (timeLinesInDB != null && timeLinesInDB.size() > 0)
		{
			for (MXTimeLine timeLineDB : timeLinesInDB)
			{				
				String timeLineServerId = timeLineDB.serverId;
				if (!TextUtils.isEmpty(timeLineServerId))
					continue;
				
				String timeLineId = timeLineDB.timeLineId;
				int size = timeLineJsonArray.length();
				for (int i = 0; i < size; i++)
				{
					try
					{
						// A malformed entry only skips that entry; the scan goes on with the next
						// index.
						JSONObject jsonObject = timeLineJsonArray.getJSONObject(i);
						JSONObject timeTypeJson = jsonObject.getJSONObject("time_type");
						String timeTypeId = timeTypeJson.getString("id");
						if (timeTypeId != null && timeTypeId.equals(timeLineId))
						{
							String serverId = jsonObject.getString("id");
							if (!TextUtils.isEmpty(serverId))
							{
								timeLineDB.serverId = serverId;
								if (MXDataManager.sharedInstance().updateTimeLine(timeLineDB) < 0)
								{
									MXLog.Log(MXLog.LogType.General, "Could not update timeline");
								}
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
