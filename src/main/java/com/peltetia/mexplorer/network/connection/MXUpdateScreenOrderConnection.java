package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXEnum;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored order numbers of a session's screens with a PUT to
 * /sessions/<sessionServerId>/screens, as {"items": [{"id", "order_number"}]}. Only the screens
 * the server knows whose order number lies between the two indexes are sent: after a move they
 * are the from and to positions, after a delete the removed position and the new count.
 */
public class MXUpdateScreenOrderConnection extends MXExplorerConnection {
	private String _sessionId;
	private int _fromOrder;
	private int _toOrder;

	public MXUpdateScreenOrderConnection(String sessionId, int index1, int index2) {
		_sessionId = sessionId;
		_fromOrder = Math.min(index1, index2);
		_toOrder = Math.max(index1, index2);
	}

	@Override
	protected void createHttpParameters() {
		MXSession session = MXDataManager.sharedInstance().getSessionById(_sessionId);
		executorToken = session.executorToken;
		httpMethod = MXHttpMethod.PUT;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + session.serverId + "/screens";
		contentType = "application/json;charset=UTF-8";
	}

	@Override
	protected void createData() {
		JSONArray items = new JSONArray();
		try {
			for (MXScreen screen : MXDataManager.sharedInstance().screensOfSession(_sessionId)) {
				if (!TextUtils.isEmpty(screen.serverId) && screen.status != MXEnum.MXScreenStatus.MXScreenStatusDelete
						&& screen.orderNumber >= _fromOrder && screen.orderNumber <= _toOrder) {
					items.put(new JSONObject().put("id", screen.serverId).put("order_number", screen.orderNumber));
				}
			}
			jsonString = new JSONObject().put("items", items).toString();
			_requestEntity = new StringEntity(jsonString, "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		setResult(response);
	}
}
