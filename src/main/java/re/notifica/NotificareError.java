package re.notifica;

/**
 * The error that a Response carries; unchecked, so Request and Upload can throw and catch it
 * without declaring it.
 */
public class NotificareError extends RuntimeException {

	/**
	 * Fixed serialization version, since RuntimeException is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public NotificareError(String message) {
		super(message);
	}
	
}
