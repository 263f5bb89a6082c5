/*
 * Tests that each request carries the app's keys in a Basic Authorization header and a User-Agent
 * made of the app, SDK and Android names and versions. Every test sends one GET to the local
 * server and inspects what arrived there. The keys expected are development ones unless the shared
 * properties say production, and none are expected at all when the request is not marked secure.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.util.Base64;

import mockwebserver3.RecordedRequest;

import org.junit.Test;

import re.notifica.api.ApiTestCase;
import re.notifica.api.Request;

public class NotificareTest extends ApiTestCase {

	@Test
	public void sendsTheAppsDevelopmentKeysAndItsUserAgent() throws Exception {
		RecordedRequest request = sendGet(true);
		
		assertEquals("Basic " + base64("developmentKey:developmentSecret"), request.getHeaders().get("Authorization"));
		// The SDK part is expected to equal the project.version system property.
		assertEquals("TestApp/2.3 Notificare/" + System.getProperty("project.version") + " Android/" + Build.VERSION.RELEASE,
				request.getHeaders().get("User-Agent"));
	}
	
	@Test
	public void sendsTheProductionKeysInProductionAndNoKeysWhenNotSecure() throws Exception {
		// Set on the process-wide singleton's Properties, which both sends read.
		Notificare.shared().getProperties().setProperty("production", "true");
		assertEquals("Basic " + base64("productionKey:productionSecret"), sendGet(true).getHeaders().get("Authorization"));
		
		assertNull(sendGet(false).getHeaders().get("Authorization"));
	}
	
	private RecordedRequest sendGet(boolean secure) throws Exception {
		// The answer is queued first so the server has a reply ready when the request arrives.
		answer(200, "{}");
		new Request(server.url("/applications/info").url(), "GET", secure, null, callback).call();
		awaitResponse();
		return received();
	}
	
	private static String base64(String credentials) {
		// NO_WRAP keeps the encoding on one line, as a header value must be; "a:b" becomes "YTpi".
		return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}
	
}
