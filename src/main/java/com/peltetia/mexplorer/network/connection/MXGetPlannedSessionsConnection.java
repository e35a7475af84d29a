/*
 * Fetches a project's planned sessions from the search endpoint and hands them to the listener as
 * a list of MXPlannedSession. The constructor fixes the project, a start date two weeks back and
 * the planned status. createHttpParameters turns these into a GET query, and parseSucceededResult
 * turns the items array into objects.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXPlannedSession;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXGetPlannedSessionsConnection extends MXExplorerConnection
{
	private String projectId;
	private Date fromDate;
	private String status;
	
	public MXGetPlannedSessionsConnection(String projectId, MXNetworkActionListener callback)
	{
		this.projectId = projectId;
		
		Calendar someDate = GregorianCalendar.getInstance();
		// Subtracting 14 with DAY_OF_YEAR rolls across month and year boundaries, e.g. 5 January
		// becomes 22 December of the year before.
		someDate.add(Calendar.DAY_OF_YEAR, -14);
		
		this.fromDate = someDate.getTime();
		this.status = "planned";
		addTaskListener(callback);
	}
	
	@Override
	protected void createHttpParameters()
	{
		httpMethod = MXNetworkConnection.MXHttpMethod.GET;
		// Values are concatenated without URL encoding, so the project id and the formatted date
		// go into the query as they are.
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/search?ot=sessions&project_id=" + projectId + "&fromDate=" +
				MXUtils.convertDateToString(fromDate) + "&status=" + status + "&recs=-1";
	}
	
	@Override
	protected void createData()
	{
		
	}
	
	@Override
	protected void parseFailedResult(String errorMessage)
	{
		setResult(errorMessage);
	}
	
	@Override
	protected void parseSucceededResult(MXNetworkResponse response)
	{
		ArrayList<MXPlannedSession> serverSessions = new ArrayList<MXPlannedSession>();
		try
		{
			JSONObject jsonObject = new JSONObject(response.resultBody);
			JSONArray jsonArray = jsonObject.getJSONArray("items");
			
			String id;
			String title;
			String description;
			
			int size = jsonArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject sessionJson = jsonArray.getJSONObject(i);
				// Absent keys become empty strings rather than failing the entry.
				id = sessionJson.has("id") ? sessionJson.get("id").toString() : "";
				title = sessionJson.has("title") ? sessionJson.get("title").toString() : "";
				description = sessionJson.has("desc") ? sessionJson.get("desc").toString() : "";
				
				MXPlannedSession serverSession = new MXPlannedSession(id, title, description);
				serverSessions.add(serverSession);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a parse error, so the listener gets the sessions read before the
			// failure: two sessions when the third item is not an object, or an empty list when
			// the body is not JSON.
			setResult(serverSessions);
		}
	}
}
