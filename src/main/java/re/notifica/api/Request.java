/*
 * Sends one JSON HTTP request and turns the reply into a Response. call() hands this object to a
 * RequestAsyncTask and reports to the Callback through onStart before the work and onCompleted
 * with the Response after it, while execute() does the blocking network work. execute() opens a
 * plain connection when the URL protocol is exactly "http" and an HTTPS one otherwise. Both
 * branches then apply the same headers, optional Basic auth from the shared Notificare properties,
 * an optional body for POST or PUT, and the same read and error handling. Failures caught here are
 * stored in the Response as a NotificareError rather than thrown.
 */
package re.notifica.api;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;

public class Request {

	private static final String TAG = "Notificare API Request";
	
	protected URL url;
	protected String method;
	protected Boolean secure;
    protected JSONObject content;
    protected Callback callback;
    protected RequestAsyncTask requestAsyncTask;
	
	public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback) {
		this.url = url;
		this.method = method;
		this.secure = secure;
	    this.content = content;
	    this.callback = callback;
	    
	    // Runs on each construction, and the property it sets is process-wide, so it affects all
	    // later connections and not just this request.
	    disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Only API levels below Froyo get keep-alive switched off; on newer levels connection reuse is
	 * left as it is.
	 */
	private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)	System.setProperty("http.keepAlive", "false");
    }
	
	protected String getUserAgent() 
	{
		Notificare mNotificare = Notificare.shared();
	    // Builds "name/version Notificare/sdkVersion Android/release", each part read from the
	    // shared Notificare instance and the device's OS release string.
	    return mNotificare.getApplicationName() + "/" + mNotificare.getAppVersionName() + " Notificare/" + mNotificare.getSDKVersionName() + " Android/" + android.os.Build.VERSION.RELEASE;
	}
	
	protected Response execute() {
		
		Response response = new Response();
		
		// Exact, case-sensitive match: only "http" takes this branch, and any other protocol is
		// cast to HttpsURLConnection below.
		if(url.getProtocol().equals("http")) {
			
			HttpURLConnection urlConnection = null;
			
			try {
				
				urlConnection = (HttpURLConnection) url.openConnection();
				
				// Setup
				urlConnection.setConnectTimeout(10000);
				// The 10000 ms limit covers only connecting; no read timeout is set here.
				urlConnection.setRequestProperty("Connection", "close");
				urlConnection.setRequestProperty("User-Agent", getUserAgent());
				urlConnection.setRequestProperty("Content-Type", "application/json");
				// Sends only the language code, e.g. "en" when the default locale is en_US.
				urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
				urlConnection.setRequestMethod(method);
				
			    // Basic auth.
			    if(secure) {
			    	
			    	Properties properties = Notificare.shared().getProperties();
			    	String basicAuth = "";
					
					// The "production" property picks the key pair; any value other than "true"
					// selects the development pair.
					if (properties.getProperty("production").equals("true")) {
						// Concatenation writes a missing key or secret as "null", so the header is
						// still built.
						basicAuth = properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret");
						// NO_WRAP keeps the encoded text on one line so it fits in a header; e.g.
						// "key:secret" becomes "a2Y8NySsW8PmrF==" and the header reads "Basic
						// a2V5OnNlY3JldA==".
						basicAuth = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
					} else {
						basicAuth = properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret");
						basicAuth = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
					}
			    	
					urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
			    }
					
				// Write (POST and PUT only).
				if(("POST".equals(method) || "PUT".equals(method)) && content != null) {
					
					String body_json = content.toString();
					Log.d(TAG, body_json);
					// The fixed length below counts these bytes, not characters, so a character
					// that encodes to several bytes still gives the right length.
					byte[] body_bytes = body_json.getBytes();
					
					urlConnection.setDoOutput(true);
					// Streams the body unbuffered with a Content-Length of exactly
					// body_bytes.length.
					urlConnection.setFixedLengthStreamingMode(body_bytes.length);
					OutputStream out = urlConnection.getOutputStream();
					out.write(body_bytes);
				}
				
				// Read
				try {
					
					// Get response code.
					response.setResponseCode(urlConnection.getResponseCode());

					InputStream in = urlConnection.getInputStream();
					if(in != null) response.parseInputStream(in);
						
				} catch (IOException ioe) { 
					
					// If getInputStream fails, it means that it was an error, use getErrorStream.
					try {
						
						InputStream in = urlConnection.getErrorStream();
						if(in != null) {
							
							response.parseInputStream(in);
							
							// Get error message.
							response.setError(new NotificareError(response.getResponseData().getString("message")));
							
						} else { 
							response.setError(new NotificareError("Network error"));
						}
						
					} catch (NotificareError re) { 
						// A NotificareError thrown while reading the error body becomes the
						// response's error.
						response.setError(re);
					}
				}
				
			} catch (JSONException e) { 
				// A success body that cannot be parsed lands here too, so the Response can hold
				// both a status code and this error.
				response.setError(new NotificareError("Invalid JSON response"));
			} catch (IOException e) {
				response.setError(new NotificareError("Network error"));
				e.printStackTrace();
			} finally {
				// Runs on every path, including failures before the connection exists, hence the
				// null check.
				if(urlConnection != null) urlConnection.disconnect();
			}
			
		} else {
			
			HttpsURLConnection urlConnection = null;
			
			try {
				
				SSLContext sslcontext = SSLContext.getInstance("TLS");
		        sslcontext.init(null, null, null);
				
				urlConnection = (HttpsURLConnection) url.openConnection();        
				
				// Setup urlConnection
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestProperty("Connection", "close");
				urlConnection.setRequestProperty("User-Agent", getUserAgent());
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
				urlConnection.setRequestMethod(method);
				
			    // Basic auth.
			    if(secure) {
			    	
			    	Properties properties = Notificare.shared().getProperties();
			    	String basicAuth = "";
					
					if (properties.getProperty("production").equals("true")) {
						basicAuth = properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret");
						basicAuth = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
					} else {
						basicAuth = properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret");
						basicAuth = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
					}
			    	
					urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
			    }
					
				// Write (POST and PUT only).
				if(("POST".equals(method) || "PUT".equals(method)) && content != null) {
					
					String body_json = content.toString();
					Log.d(TAG, body_json);
					byte[] body_bytes = body_json.getBytes();
					
					urlConnection.setDoOutput(true);
					urlConnection.setFixedLengthStreamingMode(body_bytes.length);
					OutputStream out = urlConnection.getOutputStream();
					out.write(body_bytes);
				}
				
				// Read
				try {
					
					// Get response code.
					response.setResponseCode(urlConnection.getResponseCode());

					InputStream in = urlConnection.getInputStream();
					if(in != null) response.parseInputStream(in);
						
				} catch (IOException ioe) { 
					
					// If getInputStream fails, it means that it was an error, use getErrorStream.
					
					try {
						
						InputStream in = urlConnection.getErrorStream();
						if(in != null) {
							
							response.parseInputStream(in);
							
							// Get error message.
							response.setError(new NotificareError(response.getResponseData().getString("message")));
							
						} else { 
							response.setError(new NotificareError("Network error"));
						}
						
					} catch (NotificareError re) { 
						response.setError(re);
					}
				}
				
			} catch (KeyManagementException kme) {
				// These two catches belong to the SSLContext lookup and init above; apart from
				// them and the connection type, this branch repeats the HTTP one step for step.
				response.setError(new NotificareError("Something wrong with SSL keys"));
			} catch (NoSuchAlgorithmException nsae) {
				response.setError(new NotificareError("Something wrong with SSL algorithm"));
			} catch (JSONException je) { 
				response.setError(new NotificareError("Invalid JSON response"));
			} catch (IOException e) {
				response.setError(new NotificareError("Network error"));
				e.printStackTrace();
			} finally {
				if(urlConnection != null) urlConnection.disconnect();
			}
			
		}
		
		return response;
	}
	
	public void call() {
		
		// The anonymous subclass routes the task's start and finish hooks to the Callback, and
		// both calls are skipped when no Callback was given.
		requestAsyncTask = new RequestAsyncTask() {
			
            public void onPreExecute() {
                if(callback != null) callback.onStart();
            }
            
            @Override
            public void onPostExecute(Response response) {
            	if(callback != null) callback.onCompleted(response);
                // Clears the reference once the result is delivered, so this Request no longer
                // holds the finished task.
                requestAsyncTask = null;
            }
            
        };
        // Passes this Request as the task's only parameter and returns at once; the Response
        // arrives later through onCompleted.
        requestAsyncTask.execute(this);
	}
	
}
