package re.notifica.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.Notificare;

/**
 * The app's side of a test: Notificare launched in the test host app, a local server to answer,
 * and a Callback that records what it is told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestCase {

	protected final MockWebServer server = new MockWebServer();
	protected final List<String> events = new ArrayList<String>();
	protected Response response;
	
	protected final Callback callback = new Callback() {
		
		public void onStart() {
			events.add("onStart");
		}
		
		public void onCompleted(Response completed) {
			// Records the thread it ran on, so tests can check that results are delivered on the
			// main looper.
			events.add(Looper.myLooper() == Looper.getMainLooper() ? "onCompleted on main" : "onCompleted elsewhere");
			response = completed;
		}
		
	};
	
	@Before
	public void launch() throws Exception {
		// Runs before every test because Notificare is shared by the whole process and needs a
		// context for its keys and the User-Agent.
		Notificare.shared().launch(RuntimeEnvironment.getApplication());
		server.start();
	}
	
	@After
	public void stopServer() {
		server.close();
	}
	
	protected void answer(int code, String body) {
		server.enqueue(new MockResponse(code, Headers.of(), body));
	}
	
	/** Serves https with a certificate for localhost that the app's connections trust. */
	protected void useHttps() {
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
		// Sets the process-wide default, so every later HttpsURLConnection, in this test and later
		// ones, trusts this certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
	}
	
	/**
	 * Runs the main looper until the callback is told the request completed; onCompleted only
	 * runs inside this loop, so the previous request's response is dropped first.
	 */
	protected Response awaitResponse() throws InterruptedException {
		response = null;
		// At most 1000 rounds of 10 ms, about ten seconds; returns null if the callback is never
		// completed.
		for(int i = 0; i < 1000 && response == null; i++) {
			// Delivers any result posted to the main looper, then sleeps to give the background
			// task time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return response;
	}
	
	/** The next request that the server received, or null after ten seconds without one. */
	protected RecordedRequest received() throws InterruptedException {
		return server.takeRequest(10, TimeUnit.SECONDS);
	}
	
}
