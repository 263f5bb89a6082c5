/*
 * Runs the first Upload's execute() off the main thread and returns its Response.
 */
package re.notifica.api;

import android.os.AsyncTask;

public class UploadAsyncTask extends AsyncTask<Upload, Long, Response> {

	@Override
    protected Response doInBackground(Upload... params) {
        return params[0].execute();
    }
    
}
