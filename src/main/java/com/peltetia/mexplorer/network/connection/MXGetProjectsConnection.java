package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's projects from the login server with a GET to /projects. The listeners get an
 * ArrayList of MXProject built from "items" ("id", "name").
 */
public class MXGetProjectsConnection extends MXNetworkConnection {

	public MXGetProjectsConnection(MXNetworkActionListener listener) {
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		httpMethod = MXHttpMethod.GET;
		query = MXConfigs.sharedInstance().getqTestHost() + "/projects";
	}

	@Override
	protected void createData() {

	}

	@Override
	protected void parseFailedResult(String msgError) {
		setResult(TextUtils.isEmpty(msgError) ? MXNetworkResponse.UNKNOWN_ERROR : msgError);
	}

	/**
	 * An answer that is not a project list ends as a failure.
	 */
	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		try {
			JSONArray items = new JSONObject(response.resultBody).getJSONArray("items");
			ArrayList<MXProject> projects = new ArrayList<MXProject>();
			for (int i = 0; i < items.length(); i++) {
				MXProject project = new MXProject();
				project.projectId = items.getJSONObject(i).get("id").toString();
				project.name = items.getJSONObject(i).getString("name");
				projects.add(project);
			}
			setResult(projects);
		} catch (JSONException e) {
			e.printStackTrace();
			_requestFailed = true;
			parseFailedResult(e.getMessage());
		}
	}
}
