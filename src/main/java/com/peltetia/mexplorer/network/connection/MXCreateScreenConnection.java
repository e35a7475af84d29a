package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXColor;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a screen with a POST to /sessions/<sessionServerId>/screens. On success it keeps the
 * returned server id, marks the screen uploaded and uploads the image. A recorded audio is uploaded
 * before the screen, so the screen holds its URL.
 */
public class MXCreateScreenConnection extends MXExplorerConnection {
	protected String screenId;
	protected MXScreen _screen;
	protected MXSession _session;
	/**
	 * Screen version the request was built from; a screen edited since keeps its newer status.
	 */
	protected int _uploadVersion;

	public MXCreateScreenConnection(String screenId) {
		this.screenId = screenId;
		_identify = getClass().getSimpleName() + "_" + screenId;
	}

	/**
	 * Reads the stored screen and its session first; subclasses build their URL from them.
	 */
	@Override
	protected void createHttpParameters() {
		_screen = MXDataManager.sharedInstance().getScreenById(screenId);
		_session = MXDataManager.sharedInstance().getSessionById(_screen.sessionId);
		_uploadVersion = _screen.version;
		executorToken = _session.executorToken;

		httpMethod = MXHttpMethod.POST;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + _session.serverId + "/screens";
		contentType = "application/json;charset=UTF-8";
	}

	/**
	 * A recorded audio goes first, on this thread, so the screen JSON carries the URL it gets; the
	 * screen is then read again, as that upload stored it.
	 */
	@Override
	protected void createData() {
		if (_screen.hasAudioFile()) {
			new MXUploadAudioConnection(screenId).run();
			_screen = MXDataManager.sharedInstance().getScreenById(screenId);
			_uploadVersion = _screen.version;
		}
		JSONObject screenJson = new JSONObject();
		try {
			screenJson.put("name", _screen.name);
			screenJson.put("order_number", _screen.orderNumber);
			screenJson.put("time_line_id", timeLineServerId());
			screenJson.put("browser_title", _screen.browserTitle);
			screenJson.put("browser_url", _screen.browserURL);
			screenJson.put("audio_url", _screen.audioFileURL);
			screenJson.put("width", _screen.width);
			screenJson.put("height", _screen.height);
			screenJson.put("orientation", _screen.orientation);
			screenJson.put("created_date", MXUtils.convertDateToStringUTC(_screen.createdDate));
			screenJson.put("finished_date", MXUtils.convertDateToStringUTC(_screen.finishedDate));
			screenJson.put("annotations", getAnnotations());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		jsonString = screenJson.toString();
		_requestEntity = new StringEntity(jsonString, "UTF-8");
	}

	/**
	 * Server id of the screen's time line, or null while it has none.
	 */
	private String timeLineServerId() {
		ArrayList<MXTimeLine> timeLines = MXDataManager.sharedInstance().timeLinesOfSession(_session.sessionId);
		for (MXTimeLine timeLine : timeLines) {
			if (timeLine.timeLineId.equals(_screen.timeLineId)) {
				return timeLine.serverId;
			}
		}
		return null;
	}

	/**
	 * The stored shapes, blurs, notes and actions of the screen.
	 */
	private JSONArray getAnnotations() throws JSONException {
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		ArrayList<MXAnnotation> annotations = dataSource.annotationOfScreen(screenId);
		dataSource.close();

		JSONArray annotationArray = new JSONArray();
		for (MXAnnotation annotation : annotations) {
			JSONObject annotationJson = new JSONObject();
			annotationJson.put("id", annotation.id);
			annotationJson.put("type", annotation.type.intValue());
			annotationJson.put("name", annotation.name);
			annotationJson.put("content", annotation.content);
			annotationJson.put("description", annotation.description);
			annotationJson.put("points", MXPoint.toJSONArray(annotation.points));
			annotationJson.put("left", annotation.left);
			annotationJson.put("top", annotation.top);
			annotationJson.put("width", annotation.width);
			annotationJson.put("height", annotation.height);
			annotationJson.put("color", MXColor.intColorToHexaString(annotation.color));
			annotationJson.put("size", annotation.size);
			annotationJson.put("opacity", annotation.opacity);
			annotationJson.put("z_index", annotation.zIndex);
			annotationJson.put("order_number", annotation.orderNumber);
			annotationArray.put(annotationJson);
		}
		return annotationArray;
	}

	/**
	 * Stores the server id from "id" and, unless the screen changed meanwhile, the Uploaded status,
	 * on the stored screen and on the active session's copy. Then uploads the image.
	 */
	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		try {
			JSONObject screenJson = new JSONObject(response.resultBody);
			MXScreen screen = MXDataManager.sharedInstance().getScreenById(screenId);
			screen.serverId = screenJson.get("id").toString();
			boolean uploaded = screen.version <= _uploadVersion;
			if (uploaded) {
				screen.status = MXEnum.MXScreenStatus.MXScreenStatusUploaded;
			}

			MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
			if (activeSession != null && activeSession.sessionId.equals(screen.sessionId)) {
				MXScreen activeScreen = activeSession.searchScreen(screenId);
				if (activeScreen != null) {
					activeScreen.serverId = screen.serverId;
					if (uploaded) {
						activeScreen.status = screen.status;
					}
				}
			}

			if (MXDataManager.sharedInstance().updateScreen(screen) >= 0) {
				new MXUploadImageConnection(screenId).execute();
			} else {
				MXLog.Log(MXLog.LogType.General, "Could not update screen");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(response);
	}
}
