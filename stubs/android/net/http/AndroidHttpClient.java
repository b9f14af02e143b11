// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 no longer holds:
// an Apache httpclient 4.5 DefaultHttpClient with the given user agent, 60 s timeouts and a thread-safe connection pool.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient(HttpParams params) {
		super(new PoolingClientConnectionManager(), params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		return new AndroidHttpClient(params);
	}
}
