/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android 15
 * runtime no longer has. It hands the requests on to the Apache HttpClient
 * 4.0.3 DefaultHttpClient, set up as AndroidHttpClient was: the given user
 * agent, redirects not followed, 60 s connection and socket timeouts.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private static final int TIMEOUT = 60 * 1000;

	private final DefaultHttpClient mClient;

	private AndroidHttpClient(DefaultHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return mClient.execute(request, responseHandler);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
