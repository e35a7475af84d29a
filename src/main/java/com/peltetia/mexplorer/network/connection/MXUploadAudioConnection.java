/*
 * Uploads a screen's audio file as the raw POST body and saves the returned URL onto the screen in
 * local storage. The inherited createHttpParameters runs first, and then the URL, content type,
 * file name header and verb are replaced. createData streams the file from disk, and
 * parseSucceededResult reloads the screen by screenId, stores the "url" value and saves the
 * screen.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.entity.InputStreamEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MXUploadAudioConnection extends MXCreateScreenConnection {

	public MXUploadAudioConnection(String strScreenId) {
		super(strScreenId);
	}
	
	protected void createHttpParameters() {
		super.createHttpParameters();
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/upload-objects";		
		contentType = "audio/mp4";
		// addHeader turns this into the x-filename header.
		fileName = _screen.audioFileName;
		httpMethod = MXHttpMethod.POST;
	}
	
	protected void createData(){
		// The path comes from a fresh lookup by screenId, not from _screen.
		MXScreen screen = MXDataManager.sharedInstance().getScreenById(screenId);
		File audioFile = new File(screen.getAudioPath());

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(audioFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A length of -1 means the length is unknown, so the file is streamed without a
		// Content-Length header. A file that cannot be opened leaves the request without a body.
		if (in != null) {
			_requestEntity = new InputStreamEntity(in, -1);
		}
		MXLog.Log(LogType.WebService, "Upload audio: " + screen.getAudioPath());
	}
	
	protected void parseSucceededResult(MXNetworkResponse response) {
		try {
			JSONObject mainObject = new JSONObject(response.resultBody);
			// The screen is fetched again so that the URL is written onto its current stored
			// state.
			_screen = MXDataManager.sharedInstance().getScreenById(screenId);
			_screen.audioFileURL = mainObject.getString("url");
			long id = MXDataManager.sharedInstance().updateScreen(_screen);
			if (id < 0) {
				MXLog.Log(LogType.General, "Could not update screen");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called whether parsing worked or not, so the communicator always gets the response.
		setResult(response);
	}
}
