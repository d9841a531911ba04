// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a user's level and progress to the next.
package twitter4j;

public class Experience {
	public int exp;
	public int currLevel;
	/** Percent of the way to the next level. */
	public int progress;
}
