/*
 * Sets a connect timeout and a socket read timeout on the client's parameters. When
 * android.net.Proxy reports a default host with a positive port, every request is routed through
 * that proxy.
 */
package com.tortemex.selfdriving.net;

import android.content.Context;
import android.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An HTTP client with timeouts that goes through the proxy Android reports, when there is one.
 */
public class ProxyHttpClient extends DefaultHttpClient {

	/**
	 * Milliseconds, so 20 seconds for connecting and for each wait for data.
	 */
	private static final int TIMEOUT_MILLIS = 20000;

	public ProxyHttpClient(Context context) {
		HttpParams params = getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		if (host != null && port > 0) {
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
		}
	}

	@Override
	public void close() {
		// Shuts down the connection manager, releasing its connections; the client is unusable
		// afterwards.
		getConnectionManager().shutdown();
	}
}
