package com.dorlarel.qride;

import android.app.Application;

import com.dorlarel.qride.util.BuildingUtils;
import com.dorlarel.qride.util.BusUtils;
import com.dorlarel.qride.util.Environment;
import com.parse.Parse;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Starts Parse and holds the one HttpClient that BusDataService shares.
 */
public class MyApplication extends Application {

	/**
	 * The Parse Server's address; the system property qride.parse.url overrides it.
	 */
	public static final String PARSE_SERVER_URL = System.getProperty("qride.parse.url", "http://127.0.0.1:1337/parse/");

	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// Plain http only, the transit feed's scheme: the platform's own older
			// org.apache.http.conn.ssl classes shadow those that HttpClient's https support needs.
			httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
		}
		return httpClient;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(Environment.parseApplicationId)
				.clientKey(Environment.parseClientKey)
				.server(PARSE_SERVER_URL)
				.build());
		BusUtils.setContext(this);
		BuildingUtils.setContext(this);
	}
}
