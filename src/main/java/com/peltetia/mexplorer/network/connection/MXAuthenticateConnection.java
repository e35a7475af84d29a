package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXEnum;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in at the login server with a form POST of username and password to /login. On success it
 * stores the returned "access_token", the login mode and, in normal mode, the credentials or, in
 * guest mode, the tester name.
 */
public class MXAuthenticateConnection extends MXNetworkConnection {
	private String _userName;
	private String _password;
	private String _tester;
	private MXEnum.MXLoginMode _loginMode;

	public MXAuthenticateConnection(String userName, String password, String tester, MXEnum.MXLoginMode loginMode, MXNetworkActionListener listener) {
		_userName = userName;
		_password = password;
		_tester = tester;
		_loginMode = loginMode;
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		// The token of an earlier login must not go with a new one.
		authorization = null;
		defaultRerquestHeader();
		httpMethod = MXHttpMethod.POST;
		query = MXConfigs.sharedInstance().getqTestHost() + "/login";
	}

	/**
	 * The body is not put in jsonString, which run() logs, as it holds the password.
	 */
	@Override
	protected void createData() {
		String form = "username=" + getURLEncoder(_userName) + "&password=" + getURLEncoder(_password);
		_requestEntity = new StringEntity(form, "UTF-8");
	}

	@Override
	protected void parseFailedResult(String msgError) {
		setResult(TextUtils.isEmpty(msgError) ? MXNetworkResponse.UNKNOWN_ERROR : msgError);
	}

	/**
	 * An answer without a token ends as a failure.
	 */
	@Override
	protected void parseSucceededResult(MXNetworkResponse response) {
		try {
			String token = new JSONObject(response.resultBody).getString("access_token");
			MXConfigs configs = MXConfigs.sharedInstance();
			configs.setToken(token);
			configs.setLoginMode(_loginMode);
			if (_loginMode == MXEnum.MXLoginMode.MXLoginModeGuess) {
				configs.setTesterName(_tester);
			} else {
				configs.setqTestUsername(_userName);
				configs.setqTestPassword(_password);
			}
			setResult(response);
		} catch (JSONException e) {
			e.printStackTrace();
			_requestFailed = true;
			parseFailedResult(e.getMessage());
		}
	}
}
