/*
 * Tests one Request from call to callback against the local server: the method, body and headers
 * sent, and the code, JSON and error handed back. Each test queues an answer, calls the request,
 * pumps the main looper until onCompleted and then takes what the server recorded. Error cases
 * cover a server message, a refused connection and a body that is not JSON.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import mockwebserver3.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class RequestTest extends ApiTestCase {

	@Test
	public void postsJsonAndHandsTheParsedResponseToTheCallbackOnTheMainThread() throws Exception {
		answer(201, "{\"id\":\"abc\"}");
		
		new Request(server.url("/devices").url(), "POST", false, new JSONObject().put("deviceId", "d1"), callback).call();
		// Only onStart is seen here, because onCompleted cannot run until awaitResponse idles the
		// main looper.
		assertEquals(Collections.singletonList("onStart"), events);
		Response response = awaitResponse();
		
		RecordedRequest request = received();
		assertEquals("POST", request.getMethod());
		assertEquals("d1", new JSONObject(request.getBody().utf8()).getString("deviceId"));
		assertEquals("application/json", request.getHeaders().get("Content-Type"));
		assertNotNull(request.getHeaders().get("User-Agent"));
		// Expected to match the device's default language, for example "en".
		assertEquals(Locale.getDefault().getLanguage(), request.getHeaders().get("Accept-Language"));
		// The callback records which thread it ran on, so this checks that onCompleted reached the
		// main thread.
		assertEquals(Arrays.asList("onStart", "onCompleted on main"), events);
		assertEquals(201, response.getResponseCode());
		assertEquals("abc", response.getResponseData().getString("id"));
		assertNull(response.getError());
	}
	
	@Test
	public void reportsTheServersMessageANetworkErrorAndAnInvalidJsonBody() throws Exception {
		answer(404, "{\"message\":\"Device not found\"}");
		Response response = send(server.url("/devices/d1").url());
		assertEquals(404, response.getResponseCode());
		assertEquals("Device not found", response.getError().getMessage());
		
		// Binding to port 0 gets a free port, and closing the socket leaves nothing listening
		// there, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		response = send(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/devices"));
		assertEquals("Network error", response.getError().getMessage());
		
		// The code is 200, yet the error is still expected, since the HTML body cannot be parsed
		// as JSON.
		answer(200, "<html>not json</html>");
		response = send(server.url("/devices").url());
		assertEquals("Invalid JSON response", response.getError().getMessage());
	}
	
	@Test
	public void sendsTheSameRequestOverHttps() throws Exception {
		// The URL now uses https; the secure flag stays false, so the scheme comes from the URL
		// alone.
		useHttps();
		answer(200, "{\"id\":\"abc\"}");
		
		new Request(server.url("/devices").url(), "PUT", false, new JSONObject().put("deviceId", "d1"), callback).call();
		Response response = awaitResponse();
		
		RecordedRequest request = received();
		// A recorded handshake shows that the request came over TLS.
		assertNotNull(request.getHandshake());
		assertEquals("PUT", request.getMethod());
		assertEquals("d1", new JSONObject(request.getBody().utf8()).getString("deviceId"));
		assertEquals(200, response.getResponseCode());
		assertEquals("abc", response.getResponseData().getString("id"));
	}
	
	/**
	 * A GET with no body and no keys, used only to check the error message.
	 */
	private Response send(URL url) throws InterruptedException {
		new Request(url, "GET", false, null, callback).call();
		return awaitResponse();
	}
	
}
