/*
 * Tests that an Upload reads a local image, changes it and posts it as a JPEG, and how it reports
 * an error answer or a file that is not an image. The photo helper writes a 40 by 20 red JPEG to a
 * temporary file and uploads it over HTTPS, and the tests then inspect the server's copy and the
 * Response.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import mockwebserver3.RecordedRequest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap encoding and decoding work on real pixels, which these size checks
 * need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends ApiTestCase {

	@Test
	public void uploadsThePhotoSampledTurnedAndCompressedAsJpeg() throws Exception {
		answer(201, "{\"filename\":\"photo.jpg\"}");
		
		Response response = upload();
		
		RecordedRequest request = received();
		assertEquals("POST", request.getMethod());
		assertEquals("image/jpeg", request.getHeaders().get("Content-Type"));
		byte[] body = request.getBody().toByteArray();
		Bitmap sent = BitmapFactory.decodeByteArray(body, 0, body.length);
		// The 40 by 20 source arrives as 2 by 4: turned to 20 by 40, then sampled down by ten.
		assertEquals(2, sent.getWidth());
		assertEquals(4, sent.getHeight());
		assertEquals(201, response.getResponseCode());
		assertEquals("photo.jpg", response.getResponseData().getString("filename"));
	}
	
	@Test
	public void reportsTheMessageOfAnErrorAnswer() throws Exception {
		answer(413, "{\"message\":\"Photo too large\"}");
		
		Response response = upload();
		
		assertEquals(413, response.getResponseCode());
		assertEquals("Photo too large", response.getError().getMessage());
	}
	
	@Test
	public void reportsAFileThatIsNoImageAndSendsNothing() throws Exception {
		// A text file cannot be decoded as an image.
		File notes = File.createTempFile("notes", ".txt");
		notes.deleteOnExit();
		
		new Upload(server.url("/upload").url(), "POST", true, Uri.fromFile(notes), callback).call();
		Response response = awaitResponse();
		
		assertEquals("Invalid image", response.getError().getMessage());
		// No request reached the server, so the upload failed before it connected.
		assertEquals(0, server.getRequestCount());
	}
	
	private Response upload() throws Exception {
		useHttps();
		File photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The stream is closed before uploading so the JPEG bytes are all in the file.
		out.close();
		
		new Upload(server.url("/upload").url(), "POST", true, Uri.fromFile(photo), callback).call();
		return awaitResponse();
	}
	
}
