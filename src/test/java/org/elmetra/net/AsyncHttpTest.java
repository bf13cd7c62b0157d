/*
 * Checks AsyncHttp.doGet end to end in two cases. One is a request to the app's API whose reply
 * carries accountStb back in a JSON body; the other is a loopback HttpServer that answers 204 with
 * no body. request() turns the callback into a blocking result so each test can assert on the
 * status and content.
 */
package org.elmetra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.elmetra.AppTestCase;
import org.json.JSONObject;
import org.junit.Test;

/** The requests behind jobs 1 to 14: arguments as the server reads them, and replies with no body. */
public class AsyncHttpTest extends AppTestCase {
	/** The status and body a request completes with; fails on onException. */
	private static Object[] request(String url, Map<String, String> args) throws Exception {
		CompletableFuture<Object[]> result = new CompletableFuture<Object[]>();
		// The callback completes the future from whatever thread AsyncHttp uses; get() waits at
		// most ten seconds, so a callback that never comes fails the test instead of hanging it,
		// and an exception from onException arrives wrapped in an ExecutionException.
		AsyncHttp.getInstance().doGet(null, url, args, new AsyncHttpCallback() {
			@Override
			public void onComplete(int statusCode, byte[] content) {
				result.complete(new Object[] { statusCode, content });
			}

			@Override
			public void onException(Throwable throwable) {
				result.completeExceptionally(throwable);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void argumentsReachTheServerAsGiven() throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		// A value with a space, &, = and # is only read back intact if doGet encodes the
		// arguments.
		args.put("accountStb", "tv box&1=2 #3");
		args.put("productCode", "p1");
		Object[] reply = request(Domain.getEndpoint(Domain.ENDPOINT_API) + "/iptv/order/save.py", args);
		assertEquals(200, reply[0]);
		assertEquals("tv box&1=2 #3", new JSONObject(new String((byte[]) reply[1], StandardCharsets.UTF_8)).getString("accountStb"));
	}

	@Test
	public void replyWithoutBodyCompletesWithNullContent() throws Exception {
		// Port 0 lets the system pick a free port, and a response length of -1 means no body is
		// sent.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			Object[] reply = request("http://127.0.0.1:" + server.getAddress().getPort() + "/empty", null);
			assertEquals(204, reply[0]);
			// An empty reply still completes, with null content rather than an empty array.
			assertNull(reply[1]);
		} finally {
			server.stop(0);
		}
	}
}
