// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a card an activity grants.
package twitter4j;

import java.io.Serializable;

public class CardInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public long cardType;
	public float money;
	public float preferential;
	/** The book of a course card (3300). */
	public Book book;
	/** Days the granted coupon stays valid. */
	public int days;
}
