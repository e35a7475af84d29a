/*
 * Asks the server for the session permissions of one project and reports true only when both
 * creating and editing sessions are allowed. Otherwise, and when the response cannot be parsed, it
 * marks the request failed and reports an error message through parseFailedResult.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXGetProjectPermissionConnection extends MXExplorerConnection
{
	private String _projectID;
	
	public MXGetProjectPermissionConnection(String projectId)
	{
		_projectID = projectId;
	}
	
	@Override
	protected void createHttpParameters()
	{
		httpMethod = MXNetworkConnection.MXHttpMethod.GET;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/permissions?system=qtest&projectIds=" + _projectID;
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
		try
		{						
			JSONObject jsonObject = new JSONObject(response.resultBody);
			JSONArray jsonArray = jsonObject.getJSONArray("permission");
			
			// With an empty permission list neither branch runs, and no result is set here.
			if (jsonArray.length() > 0)
			{
				JSONObject myProjectPermission = jsonArray.getJSONObject(0);
				
				// session module rights of the first listed project
				JSONObject sessionJSON = myProjectPermission.getJSONObject("session");
				boolean canCreate = sessionJSON.getBoolean("can_create");
				boolean canEdit = sessionJSON.getBoolean("can_edit");
				
				if (canCreate && canEdit)
				{
					setResult(true);
				}
				else
				{
					// Marks the connection failed although the HTTP call itself succeeded, before
					// the error message is reported.
					_requestFailed = true;
					parseFailedResult("You don't have (appropriate) priviledge to work with Session Manager module");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			_requestFailed = true;
			parseFailedResult(e.getMessage());
		}
	}
}
