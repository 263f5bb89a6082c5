/*
 * Uploads one image file as a JPEG over HTTPS and turns the reply into a Response. execute() first
 * decodes the file at reduced size, rotates it 90 degrees and re-encodes it. It then sends those
 * bytes with the same headers, Basic auth and reply handling as Request. call() runs execute()
 * through an UploadAsyncTask, reporting onStart and onCompleted to the Callback. Decoding and
 * network failures that are caught end up as a NotificareError in the Response.
 */
package re.notifica.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareError;

public class Upload {

	private static final String TAG = "Notificare API Upload";
	
	protected URL url;
	protected String method;
	protected Boolean secure;
	protected Uri image;
    protected Callback callback;
    protected UploadAsyncTask requestAsyncTask;
	
	public Upload(URL url, String method, Boolean secure, Uri image, Callback callback) {
		this.url = url;
		this.method = method;
		this.secure = secure;
	    this.image = image;
	    this.callback = callback;
	    
	    disableConnectionReuseIfNecessary();
	}
	
	/**
	 * As in Request, switches off HTTP keep-alive for the whole process on API levels below Froyo.
	 */
	private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)	System.setProperty("http.keepAlive", "false");
    }
	
	protected String getUserAgent() 
	{
		Notificare mNotificare = Notificare.shared();
	    return mNotificare.getApplicationName() + "/" + mNotificare.getAppVersionName() + " Notificare/" + mNotificare.getSDKVersionName() + " Android/" + android.os.Build.VERSION.RELEASE;
	}
	
	protected Response execute() {
		
		Response response = new Response();
		
		HttpsURLConnection urlConnection = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// The decoder rounds this down to a power of two, so the image is read at 1/8 of each
		// side; e.g. a 3264x2448 photo decodes to 408x306, which keeps memory use low.
		options.inSampleSize = 10;
		
		byte[] body_bytes = null;
		String body_length = null;
		
		try {
			
			// Decoding may run out of memory; retried once below after a GC.
			Bitmap bm = BitmapFactory.decodeFile(image.getPath(), options);
			// decodeFile returns null when the file cannot be decoded, and the method returns
			// before any connection is opened.
			if(bm == null) {
				response.setError(new NotificareError("Invalid image"));
				return response;
			}

			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			
			// The 90-degree rotation swaps width and height, so the 408x306 bitmap becomes 306x408
			// before it is compressed at JPEG quality 80.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteStream);
			body_bytes = byteStream.toByteArray();
			body_length = String.valueOf(body_bytes.length);
			
		} catch(OutOfMemoryError e) {
			e.printStackTrace();

	        // Asks for a collection before the single retry below, which repeats the same steps
	        // with the same options.
	        System.gc();
	        
	        try {
	        	
				Bitmap bm = BitmapFactory.decodeFile(image.getPath(), options);
				if(bm == null) {
					response.setError(new NotificareError("Invalid image"));
					return response;
				}

				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				
				Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
				
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteStream);
				body_bytes = byteStream.toByteArray();
				body_length = String.valueOf(body_bytes.length);
	        	
	        } catch(OutOfMemoryError er) {
				er.printStackTrace();

		        // If the retry also runs out of memory, body_bytes stays null, so the write step
		        // below sends no body.
		        System.gc();
	        }
		}
		
		try {
				
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, null, null);
			
			// The URL is always opened as HTTPS here, so callers must pass an https URL; unlike
			// Request there is no plain-HTTP branch.
			urlConnection = (HttpsURLConnection) url.openConnection();        
			
			// Setup urlConnection
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("User-Agent", getUserAgent());
			urlConnection.setRequestProperty("Content-Type", "image/jpeg");
			// Set from the JPEG size computed above, matching the fixed streaming length used when
			// writing.
			urlConnection.setRequestProperty("Content-Length", body_length);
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
			if(("POST".equals(method) || "PUT".equals(method)) && body_bytes != null && body_bytes.length > 0) {
				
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
			response.setError(new NotificareError("Something wrong with SSL keys"));
		} catch (NoSuchAlgorithmException nsae) {
			response.setError(new NotificareError("Something wrong with SSL algorithm"));
		} catch (JSONException je) { 
			response.setError(new NotificareError("Invalid JSON response"));
		} catch (IOException e) {
			response.setError(new NotificareError("Network error"));
			e.printStackTrace();
		} finally {
			// Disconnects on every path; the null check covers failures before openConnection
			// returned.
			if(urlConnection != null) urlConnection.disconnect();
		}
		
		return response;
	}
	
	public void call() {
		
		// The hooks forward to the Callback when one was given, and the field is cleared once the
		// Response is delivered.
		requestAsyncTask = new UploadAsyncTask() {
			
            public void onPreExecute() {
                if(callback != null) callback.onStart();
            }
            
            @Override
            public void onPostExecute(Response response) {
            	if(callback != null) callback.onCompleted(response);
                requestAsyncTask = null;
            }
            
        };
        // Returns immediately; the task calls execute() on a background thread and the result
        // comes back through onCompleted.
        requestAsyncTask.execute(this);
	}
	
}
