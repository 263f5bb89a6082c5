package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

/**
 * The result of one request: the HTTP response code, the parsed JSON body and, when it failed,
 * the error (null on success).
 */
public class Response {

	protected int responseCode;
	protected JSONObject responseData;
	protected NotificareError error;
	
	/**
	 * Reads the whole stream as UTF-8 and parses it into the JSONObject that getResponseData
	 * returns.
	 */
	public void parseInputStream(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
		} finally {
			// Closes the stream even when a read fails part way.
			in.close();
		}
		// Decodes only after every byte is collected, so a UTF-8 character split across two
		// 4096-byte reads stays whole. A body that is not a JSON object throws JSONException.
		responseData = new JSONObject(body.toString("UTF-8"));
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public JSONObject getResponseData() {
		return responseData;
	}
	
	public NotificareError getError() {
		return error;
	}
	
	public void setError(NotificareError error) {
		this.error = error;
	}
	
}
