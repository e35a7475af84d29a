/*
 * Runs one HTTP request per object as a Runnable and routes the answer back to subclass hooks.
 * run() first checks connectivity, then calls createHttpParameters and createData, turns the
 * protocol fields into listHeader, picks GET, POST, PUT or DELETE from httpMethod and hands the
 * MXNetworkResponse to parseSucceededResult or parseFailedResult. Subclasses keep their output
 * through setResult, and run() ends by passing the failure flag and that result to the
 * communicator held behind a soft reference. The bearer token is read once, in the constructor.
 * Listeners are called only through fireCompleteAction and fireFailAction, which run() itself does
 * not call.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkCommunicator;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;
import com.peltetia.mexplorer.network.MXWebClient;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MXNetworkConnection implements Runnable {
	public static final String DEFAULT_IDENTIFY = "DefaultIdentify";
	public static final String CLIENT_NAME = "qTest Mobile eXplorer";
	public static final String API_VER1 = "V1";
	
	/**
	 * Only these four values are dispatched in run(), and the constructor starts every connection
	 * at GET until a subclass changes it.
	 */
	enum MXHttpMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
	// Protocol
	protected MXHttpMethod httpMethod;
	/**
	 * Full request URL that each verb method parses with new URI. It must be set by
	 * createHttpParameters before dispatch; a null value makes the URI constructor throw, which
	 * lands in the Throwable catch.
	 */
	protected String query;
	protected String contentType;
	protected String authorization;
	/**
	 * Used by run() only for logging; any request body has to be placed in _requestEntity
	 * separately.
	 */
	protected String jsonString;
	protected String apiVersion;
	protected String clientName;
	protected String clientVersion;
	protected String acceptEncoding;
	protected String fileName;
	/**
	 * Sent as an owner-token header when non-empty, and its value is masked in the log.
	 */
	protected String executorToken;
	
	/**
	 * Attached only by POST and PUT; GET and DELETE send no body even if this is set.
	 */
	protected HttpEntity _requestEntity;

	protected long _startRequestTime;

	/**
	 * Built from the runtime class, so for example an MXUploadAudioConnection gets
	 * "DefaultIdentify_MXUploadAudioConnection".
	 */
	protected String _identify;

	/**
	 * addTaskListener keeps this list free of nulls and of entries that are equal to one already
	 * present.
	 */
	protected ArrayList<MXNetworkActionListener>	_listeners;
	// Result
	protected boolean	_requestFailed;
	/**
	 * Starts at 200 and is overwritten only on the failure path in run(). After a success,
	 * getNetworkStatusCode therefore reports 200 even when the server answered 201, 202 or 204.
	 */
	protected int		_errorCode 	= 200;
	/**
	 * Filled by a subclass hook through setResult, then handed both to the communicator and to any
	 * listeners.
	 */
	protected Object _result;

	/**
	 * The connection does not keep the communicator strongly reachable, so get() can return null
	 * once memory is reclaimed, and no callback is made then.
	 */
	protected SoftReference<MXNetworkCommunicator> _networkCommunicatorRef;
	/**
	 * Filled by addHeader on each run and never cleared. Because the verb methods use setHeader, a
	 * name that appears twice ends with its last value.
	 */
	protected List<NameValuePair> listHeader = new ArrayList<NameValuePair>();
	

	/**
	 * createRequestHeaders is overridable and is called here, so an override runs before the
	 * subclass constructor body and its field initialisers.
	 */
	public MXNetworkConnection() {
		super();
		_identify = DEFAULT_IDENTIFY + "_" + getClass().getSimpleName();		
		_listeners = new ArrayList<MXNetworkActionListener>();
		httpMethod = MXHttpMethod.GET;
		createRequestHeaders();
	}

	public String getTaskIdentify() {
		return _identify;
	}

	/**
	 * The token is taken when the object is built, not when it runs; a token changed later reaches
	 * the request only if a subclass reassigns authorization.
	 */
	protected void createRequestHeaders() {
		authorization = MXConfigs.sharedInstance().getToken();
	}

	/**
	 * Must set query and may change httpMethod and the header fields; run() calls it before
	 * createData.
	 */
	protected abstract void createHttpParameters();

	/**
	 * Method used for creating the request body.
	 */

	protected abstract void createData();

	/**
	 * Handles a failed request with its error message.
	 */
	protected abstract void parseFailedResult(String msgError);


	/**
	 * Receives only responses whose success flag is true, that is status 200, 201, 202 or 204.
	 */
	protected abstract void parseSucceededResult(MXNetworkResponse networkResponse);

	/**
	 * Converts any HTTP response into an MXNetworkResponse. Only 200, 201, 202 and 204 count as
	 * success. Every other status is a failure that carries the body's "message" field when one is
	 * present.
	 */
	public class MXNetworkResponseHandler implements ResponseHandler<MXNetworkResponse>
	{
		@Override
		public MXNetworkResponse handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			MXNetworkResponse result = new MXNetworkResponse();

			String responseData = null;
			// Chunked bodies are read line by line, which drops the line breaks, and are decoded
			// with the platform default charset. Non-chunked bodies go through EntityUtils and
			// keep their line breaks. An answer without a body, such as a 204, leaves it null.
			if (response.getEntity() != null && response.getEntity().isChunked()) {
				HttpEntity entity = response.getEntity();
				InputStream in = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				responseData = stringBuilder.toString();
			} else if (response.getEntity() != null) {
				responseData = EntityUtils.toString(response.getEntity());
			}
			// The status is copied for every answer; only the success flag and errorMessage depend
			// on it.
			result.statusCode = response.getStatusLine().getStatusCode();
			//check error message
			result.statusMessage = MXNetworkResponse.errorMessageFromResponse(response);
			result.resultBody = responseData;
			//check other code response
			if (result.statusCode != 200
					&& result.statusCode != 202
					&& result.statusCode != 201
					&& result.statusCode != 204) {
				result.success = false;
				// parse error message
				result.errorMessage = parseErrorMessage(responseData);
			} else {
				result.success = true;
			}
			return result;
		}

		/**
		 * Returns null for an empty body, for text that is not a JSON object and for an object
		 * without a "message" key, because getString throws in that case.
		 */
		String parseErrorMessage(String responseData){
			if (TextUtils.isEmpty(responseData)) return null;
			try {
				JSONObject obj = new JSONObject(responseData);
				return obj.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	};
	
	/**
	 * Offline, a 400 response is built with a fixed message, and neither createHttpParameters nor
	 * createData is called, so query can still be null in the log.
	 */
	public void run() {
		MXNetworkResponse networkResponse = null;
		MXLog.Log(LogType.WebService, "Begin execute task id=" + getTaskIdentify());
		if (!MXNetworkUtils.hasInternetConnection(MXApplicationManager.sharedInstance().getApplicationContext())) {
			networkResponse = new MXNetworkResponse();
			networkResponse.statusMessage = "No internet connection.\nPlease connect to network and try again.";
			networkResponse.success = false;
			networkResponse.statusCode = 400;
		}
		else {
			// The order matters: parameters, then body, then headers, because addHeader reads
			// contentType and fileName after the hooks have set them.
			createHttpParameters();
			createData();
			addHeader();
			_startRequestTime = System.currentTimeMillis();
			if (httpMethod == MXHttpMethod.GET) {
				networkResponse = GET();
			} else if (httpMethod == MXHttpMethod.POST) {
				networkResponse = POST();
			} else if (httpMethod == MXHttpMethod.PUT) {
				networkResponse = PUT();
			} else if (httpMethod == MXHttpMethod.DELETE) {
				networkResponse = DELETE();
			}
		}
		
		long endTime = System.currentTimeMillis();
		MXLog.Log(LogType.WebService, httpMethod.name() + " : " + query + " took " + (endTime - _startRequestTime) + " ms");
		if (!TextUtils.isEmpty(executorToken)) {
			MXLog.Log(LogType.WebService, "Executor Token : ****");
		}
		
		if (!TextUtils.isEmpty(jsonString)) {
			MXLog.Log(LogType.WebService, "Requese JSON: " + jsonString);
		}
		
		// Success depends only on the response flag, which the handler sets from the status code.
		if (networkResponse != null && networkResponse.success) {
			MXLog.Log(LogType.WebService, httpMethod.name() + " success: " + networkResponse.resultBody);
			 _requestFailed = false;
			 parseSucceededResult(networkResponse);
		} else {
			MXLog.Log(LogType.WebService, httpMethod.name() + " fail: " + networkResponse.statusCode + " " + networkResponse.statusMessage);
			_errorCode = networkResponse.statusCode;
			// The server's own "message" text is preferred; the status message is the fallback
			// handed to parseFailedResult.
			if (!TextUtils.isEmpty(networkResponse.errorMessage)) {
				MXLog.Log(LogType.WebService, "Reason: " + networkResponse.errorMessage);
				 _requestFailed = true;
				 parseFailedResult(networkResponse.errorMessage);
			} else {
				_requestFailed = true;
				parseFailedResult(networkResponse.statusMessage);
			}
		}
		// Runs after the parse hooks on both paths, so the communicator sees the _result that the
		// hook stored.
		sendComminicateMessge();
	}
	
	/**
	 * Each field becomes a header only when it is neither null nor empty, so a subclass can drop a
	 * header by clearing its field.
	 */
	private void addHeader() {
		if (!TextUtils.isEmpty(authorization)) {
			listHeader.add(new BasicNameValuePair("Authorization", authorization));
		}
		
		if (!TextUtils.isEmpty(contentType)) {
			listHeader.add(new BasicNameValuePair("Content-Type", contentType));
		}
		
		if (!TextUtils.isEmpty(acceptEncoding)) {
			listHeader.add(new BasicNameValuePair("Accept-Encoding", acceptEncoding));
		}
		
		if (!TextUtils.isEmpty(apiVersion)) {
			listHeader.add(new BasicNameValuePair("x-explorer-api-version", apiVersion));
		}
		
		if (!TextUtils.isEmpty(clientName)) {
			listHeader.add(new BasicNameValuePair("x-client-name", clientName));
		}
		
		if (!TextUtils.isEmpty(clientVersion)) {
			listHeader.add(new BasicNameValuePair("x-client-version", clientVersion));
		}
		
		if (!TextUtils.isEmpty(fileName)) {
			listHeader.add(new BasicNameValuePair("x-filename", fileName));
		}
		
		if (!TextUtils.isEmpty(executorToken)) {
			listHeader.add(new BasicNameValuePair("x-qtest-owner-token", executorToken));
		}
	}

	/**
	 * A helper for subclasses that sets form encoding, API version V1 and gzip; nothing in this
	 * class calls it.
	 */
	protected void defaultRerquestHeader(){
		contentType = "application/x-www-form-urlencoded";
		apiVersion = API_VER1;
		acceptEncoding = "gzip";
	}


	public int getNetworkStatusCode() {
		return _errorCode;
	}

	public void setNetworkCommunicator(MXNetworkCommunicator networkCommunicator) {
		_networkCommunicatorRef = new SoftReference<MXNetworkCommunicator>(networkCommunicator);
	}

	public MXNetworkCommunicator getNetworkComnunicator() {
		if (_networkCommunicatorRef == null) {
			return null;
		}
		return _networkCommunicatorRef.get();
	}

	/**
	 * Passes this connection, the failure flag from run() and the stored result.
	 */
	protected void sendComminicateMessge() {
		if (getNetworkComnunicator() != null)
			getNetworkComnunicator().handleNetworkRequest(this, _requestFailed, _result);
	}

	/**
	 * Package-private, so only classes in this package, such as the connection subclasses, can
	 * store a result.
	 */
	void setResult(Object result) {
		_result = result;
	}

	public void execute() {
		MXNetworkCommunicator.sharedInstance().execute(this);
	}

	/**
	 * Calls every non-null listener in insertion order with the stored result.
	 */
	public void fireCompleteAction() {
		if (_listeners != null) {
			Iterator<MXNetworkActionListener> iterator = _listeners.iterator();
			MXNetworkActionListener listener;
			while (iterator.hasNext()) {
				listener = iterator.next();
				if (listener != null) {
					listener.onNetworkTaskSucceeded(this, _result);
				}
			}
		}
	}

	public void fireFailAction() {
		if (_listeners != null) {
			Iterator<MXNetworkActionListener> iterator = _listeners.iterator();
			MXNetworkActionListener listener;
			while (iterator.hasNext()) {
				listener = iterator.next();
				if (listener != null) {
					listener.onNetworkTaskFailed(this, _result);
				}
			}
		}
	}

	/**
	 * contains uses equals, so a listener equal to one already in the list is not added a second
	 * time.
	 */
	public void addTaskListener(MXNetworkActionListener listener) {
		if (listener != null && !hasListener(listener)){
			_listeners.add(listener);
		}
	}

	boolean hasListener(MXNetworkActionListener listener){
		if(_listeners != null && _listeners.contains(listener)){
			return true;
		}
		return false;
	}

	/**
	 * Returns the live list, not a copy; changes made by the caller affect later notifications.
	 */
	public ArrayList<MXNetworkActionListener> getAllListeners() {
		return _listeners;
	}

	public void removeListener(MXNetworkActionListener listener){
		if(hasListener(listener)){
			_listeners.remove(listener);
		}
	}
	
	/**
	 * On a protocol, I/O or URI error, the fresh response created here is returned with only
	 * statusMessage set from the exception text; any other error sets it to the error's name and
	 * text.
	 */
	protected MXNetworkResponse GET() {
		// Created before the try so every catch branch has an object to fill; on an exception only
		// statusMessage is set, and it comes back without the handler's status.
		MXNetworkResponse 	result = new MXNetworkResponse();
		try {
			HttpClient client = MXWebClient.getDefaultHttpsClient();
			MXNetworkResponseHandler responseHandler = new MXNetworkResponseHandler();
			HttpGet getMethod = new HttpGet();
			URI uri = new URI(query);
			getMethod.setURI(uri);
			// Headers are copied from listHeader, so addHeader must have run first.
			for (NameValuePair nameValuePair : listHeader) {
				getMethod.setHeader(nameValuePair.getName(), nameValuePair.getValue());
			}
			result = client.execute(getMethod, responseHandler);
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable e) {
			result.statusMessage = e.toString();
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same flow as GET, with _requestEntity attached when a subclass has built one.
	 */
	protected MXNetworkResponse POST() {
		MXNetworkResponse 	result = new MXNetworkResponse();
		try {
			HttpClient client = MXWebClient.getDefaultHttpsClient();
			MXNetworkResponseHandler responseHandler = new MXNetworkResponseHandler();
			HttpPost postMethod = new HttpPost();
			URI uri = new URI(query);
			postMethod.setURI(uri);
			for (NameValuePair nameValuePair : listHeader) {
				postMethod.setHeader(nameValuePair.getName(), nameValuePair.getValue());
			}
			
			if (_requestEntity != null) {
				postMethod.setEntity(_requestEntity);
			}
			result = client.execute(postMethod, responseHandler);
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable e) {
			result.statusMessage = e.toString();
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same flow as POST, sent as PUT.
	 */
	protected MXNetworkResponse PUT() {
		MXNetworkResponse 	result = new MXNetworkResponse();
		try {
			HttpClient client = MXWebClient.getDefaultHttpsClient();
			MXNetworkResponseHandler responseHandler = new MXNetworkResponseHandler();
			HttpPut putMethod = new HttpPut();
			URI uri = new URI(query);
			putMethod.setURI(uri);
			for (NameValuePair nameValuePair : listHeader) {
				putMethod.setHeader(nameValuePair.getName(), nameValuePair.getValue());
			}
			
			if (_requestEntity != null) {
				putMethod.setEntity(_requestEntity);
			}
			result = client.execute(putMethod, responseHandler);
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable e) {
			result.statusMessage = e.toString();
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same flow as GET; no body is sent.
	 */
	protected MXNetworkResponse DELETE() {
		MXNetworkResponse 	result = new MXNetworkResponse();
		try {
			HttpClient client = MXWebClient.getDefaultHttpsClient();
			MXNetworkResponseHandler responseHandler = new MXNetworkResponseHandler();
			HttpDelete deleteMethod = new HttpDelete();
			URI uri = new URI(query);
			deleteMethod.setURI(uri);
			for (NameValuePair nameValuePair : listHeader) {
				deleteMethod.setHeader(nameValuePair.getName(), nameValuePair.getValue());
			}
			result = client.execute(deleteMethod, responseHandler);
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable e) {
			result.statusMessage = e.toString();
			e.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * Form-encodes the text as UTF-8, turning "a b&c" into "a+b%26c". If encoding fails, the input
	 * is returned unchanged.
	 */
	protected String getURLEncoder(String inputString) {
		try {
			inputString = URLEncoder.encode(inputString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return inputString;
	}

	protected String parseResponse(HttpResponse response) {
		return parseHttpEntity(response.getEntity());
	}

	/**
	 * Returns an empty string instead of throwing when the entity cannot be read.
	 */
	protected String parseHttpEntity(HttpEntity httpEntity) {
		String result = "";
		try {
			result = EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			
		}
		return result;
	}

	/**
	 * Removes only the listeners; the headers, the result and the communicator reference are kept.
	 */
	public void cleanup() {		
		if (_listeners != null) {
			_listeners.clear();
		}
	}
}
