// Stands in for the lead21 API client's error (twitter4j package, the maker's own client): a failed call and the server's status code.
package twitter4j;

public class TwitterException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public TwitterException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
