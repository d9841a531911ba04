// Stands in for the lead21 API client's JSON error (twitter4j package, the maker's own client).
package twitter4j.internal.org.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
