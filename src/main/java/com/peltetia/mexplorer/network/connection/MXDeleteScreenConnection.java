/*
 * Sends a DELETE for one screen of a session and, on success, removes the screen from the local
 * database and its folder from storage. It reuses the screen and session state set up by
 * MXCreateScreenConnection and overrides only the method, URL, body and success handling.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.File;

public class MXDeleteScreenConnection extends MXCreateScreenConnection
{
	public MXDeleteScreenConnection(String screenId)
	{
		super(screenId);
	}
	
	@Override
	protected void createHttpParameters()
	{
		// Called first so the parent's settings stay; only the method and URL are replaced, e.g.
		// host/sessions/S1/screens/P7 for server ids S1 and P7.
		super.createHttpParameters();
		httpMethod = MXNetworkConnection.MXHttpMethod.DELETE;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + _session.serverId + "/screens/" + _screen.serverId;
	}
	
	@Override
	protected void createData()
	{
		// delete method does not need the form body
	}
	
	@Override
	protected void parseSucceededResult(MXNetworkResponse response)
	{
		MXLog.Log(MXLog.LogType.WebService, "Success: " + response.resultBody);
		// Reloaded before deleting because the row's localDirectory is still needed after the row
		// is gone.
		_screen = MXDataManager.sharedInstance().getScreenById(screenId);
		if (MXDataManager.sharedInstance().deleteScreen(screenId) >= 0)
		{
			File folder = new File(_screen.localDirectory);
			if (!MXUtils.deleteDirectory(folder))
			{
				MXLog.Log(MXLog.LogType.General, "Could not delete screen in local storage");
			}
		}
		else
		{
			MXLog.Log(MXLog.LogType.General, "Could not delete screen in database");
		}
	}
}
