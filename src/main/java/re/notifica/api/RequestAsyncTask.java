package re.notifica.api;

import android.os.AsyncTask;

/**
 * Runs Request.execute off the main thread; only the first Request passed in is used.
 */
public class RequestAsyncTask extends AsyncTask<Request, Long, Response> {

	@Override
    protected Response doInBackground(Request... params) {
        // An empty params array throws ArrayIndexOutOfBoundsException here.
        return params[0].execute();
    }
    
}
