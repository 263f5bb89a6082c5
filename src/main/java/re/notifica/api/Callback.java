package re.notifica.api;

/**
 * The caller's listener for one Request or Upload: onStart before the work begins, onCompleted
 * with its Response afterwards.
 */
public interface Callback {

	public void onStart();
	
	/**
	 * Called for failed requests too, with the failure in getError.
	 */
	public void onCompleted(Response response);
	
}
