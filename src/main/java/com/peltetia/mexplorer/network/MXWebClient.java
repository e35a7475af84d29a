package com.peltetia.mexplorer.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP clients for the connections.
 */
public class MXWebClient {
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * A new client for one request, speaking http and https, with connection and read time-outs.
	 * It does not unzip gzip answers.
	 */
	public static HttpClient getDefaultHttpsClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new MXSSLSocketFactory()));
		return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
	}

	/**
	 * TLS sockets from the platform's default factory, which checks the certificate chain; the host
	 * name is checked too. The Apache SSLSocketFactory is not used: the one on the platform's
	 * class path does not fit this client.
	 */
	private static class MXSSLSocketFactory implements SchemeLayeredSocketFactory {

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			SSLParameters sslParameters = socket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParameters);
			return socket;
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params) throws IOException {
			if (socket == null) {
				socket = createSocket(params);
			}
			socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			return socket;
		}

		/**
		 * Used only through a proxy tunnel.
		 */
		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
		}

		@Override
		public boolean isSecure(Socket socket) {
			return true;
		}
	}
}
