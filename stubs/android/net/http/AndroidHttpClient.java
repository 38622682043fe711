// Stand-in for android.net.http.AndroidHttpClient (removed from the Android SDK): a DefaultHttpClient
// of httpclient 4.5 with the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}
}
