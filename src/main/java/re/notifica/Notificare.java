package re.notifica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's setup, shared by the whole process: its context, its keys and the names that make up
 * the User-Agent. The app calls launch once before its first request.
 */
public class Notificare {

	private static final String TAG = "Notificare";
	
	// Keep in step with the version in pom.xml.
	private static final String SDK_VERSION_NAME = "1.0";
	
	private static Notificare instance;
	
	protected Context context;
	protected Properties properties = new Properties();
	
	/**
	 * Creates the one instance on first use; synchronized so that two threads calling first cannot
	 * each create their own.
	 */
	public static synchronized Notificare shared() {
		if(instance == null) instance = new Notificare();
		return instance;
	}
	
	/**
	 * Keeps the application context and loads the app's keys from config.properties in its
	 * assets; a missing file is logged and leaves the properties as they are.
	 */
	public void launch(Context context) {
		// Keeps the application context rather than the one passed in, so an Activity given here
		// is not held for the life of the process.
		this.context = context.getApplicationContext();
		
		try {
			InputStream in = this.context.getAssets().open("config.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read config.properties from the app's assets", e);
		}
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public String getApplicationName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
	
	/**
	 * Returns null when the package manager cannot find the app's own package.
	 */
	public String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not read the app's version", e);
			return null;
		}
	}
	
	public String getSDKVersionName() {
		return SDK_VERSION_NAME;
	}
	
}
