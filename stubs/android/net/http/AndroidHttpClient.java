// Stand-in for android.net.http.AndroidHttpClient, which the platform no longer has (used by
// download/ConsumeAndDownloadTask): only the members the app calls, handing on to Apache HttpClient 4.5.
// Requests follow the JVM's proxy settings (http.proxyHost / http.proxyPort), are not redirected (the
// caller handles redirects itself) and take their timeouts from getParams() ("http.socket.timeout",
// "http.connection.timeout", in ms). Only plain http is set up: the 4.5 TLS classes clash with the old
// org.apache.http classes that android-all carries.
package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

public final class AndroidHttpClient {

	private final CloseableHttpClient client;
	private final HttpParams params = new BasicHttpParams();

	private AndroidHttpClient(String userAgent) {
		client = HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build()))
				.useSystemProperties()
				.disableRedirectHandling()
				.setUserAgent(userAgent)
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return params;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpClientContext context = HttpClientContext.create();
		context.setRequestConfig(RequestConfig.custom()
				.setSocketTimeout(params.getIntParameter("http.socket.timeout", -1))
				.setConnectTimeout(params.getIntParameter("http.connection.timeout", -1))
				.build());
		return client.execute(request, context);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
		}
	}
}
