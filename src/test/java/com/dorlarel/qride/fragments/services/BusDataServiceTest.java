/*
 * Tests BusDataService's bus query against a feed whose base URL comes from the qride.transit.url
 * system property. ask() starts the service with a ResultReceiver and runs it through
 * Host.runStartedServices. It then waits up to 20 s for the receiver to queue a pair of code and
 * bundle. The last test points the property at a local HTTP server that chooses the status from
 * the path. reset stops that server and puts the property back.
 */
package com.dorlarel.qride.fragments.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlarel.qride.Host;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BusDataServiceTest {
    private static final String TRANSIT_URL = "qride.transit.url";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test is built, so reset can restore the value a test overwrote.
     */
    private final String transitUrl = System.getProperty(TRANSIT_URL);
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
    /**
     * With a null handler, onReceiveResult runs on whichever thread sends the result, so results
     * go into a blocking queue the test thread can wait on.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(new Object[] {resultCode, resultData});
        }
    };
    private HttpServer server;

    @After
    public void reset() {
        if (server != null) {
            server.stop(0);
        }
        System.setProperty(TRANSIT_URL, transitUrl);
        Host.reset();
    }

    private Object[] ask(int systemId, String routes) throws InterruptedException {
        context.startService(new Intent(context, BusDataService.class)
                .putExtra(BusDataService.KEY_RECEIVER, receiver)
                .putExtra(BusDataService.KEY_COMMAND, BusDataService.QUERY_FOR_BUSES)
                .putExtra(BusDataService.KEY_API_STRING, routes)
                .putExtra(BusDataService.KEY_API_SYSTEM_ID, systemId));
        Host.runStartedServices();
        // On timeout a one-element "no result" array is returned, so the code assertion fails with
        // a readable value instead of a NullPointerException.
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        return result == null ? new Object[] {"no result"} : result;
    }

    @Test
    public void retrievesTheBusesOfTheAskedRoutesFromTheFeed() throws Exception {
        Object[] result = ask(4, "Red Line|Gold Loop");

        assertEquals(BusDataService.BUS_DATA_RETRIEVED, result[0]);
        JSONArray buses = new JSONArray(((Bundle) result[1]).getString(BusDataService.KEY_JSON_RESPONSE));
        // Pins and routes are compared as sets, so the order of the feed and any repeats do not
        // matter. Two Red Line buses and one Gold Loop bus give the pins 101, 102 and 301.
        Set<String> pins = new HashSet<String>();
        Set<String> routes = new HashSet<String>();
        for (int i = 0; i < buses.length(); i++) {
            pins.add(buses.getJSONObject(i).getString("busPin"));
            routes.add(buses.getJSONObject(i).getString("routeId"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("101", "102", "301")), pins);
        assertEquals(new HashSet<String>(Arrays.asList("Red Line", "Gold Loop")), routes);
    }

    @Test
    public void noConnectedNetworkIsAConnectionError() throws Exception {
        // With no active network info, the service must answer with the connection error code.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(BusDataService.BUS_DATA_DATA_CONNECTION_ERROR, ask(4, "Red Line")[0]);
    }

    @Test
    public void a500IsIgnoredAndOtherFailuresAreServerErrors() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status comes from the path prefix: /500/ gives 500, /404/ gives 404, and any
            // other path gives 200. Every response has the same empty bus list.
            int status = path.startsWith("/500/") ? 500 : path.startsWith("/404/") ? 404 : 200;
            byte[] body = "{\"buses\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // 500 maps to DO_NOTHING and 404 to SERVER_ERROR. The 200 with an empty bus list at
        // /no-results/ also counts as a server error.
        System.setProperty(TRANSIT_URL, base + "/500/current/");
        assertEquals(BusDataService.BUS_DATA_DO_NOTHING, ask(4, "Red Line")[0]);
        System.setProperty(TRANSIT_URL, base + "/404/current/");
        assertEquals(BusDataService.BUS_DATA_SERVER_ERROR, ask(4, "Red Line")[0]);
        System.setProperty(TRANSIT_URL, base + "/no-results/current/");
        assertEquals(BusDataService.BUS_DATA_SERVER_ERROR, ask(4, "Red Line")[0]);
    }
}
