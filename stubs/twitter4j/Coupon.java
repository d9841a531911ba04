// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a user's coupon (card).
package twitter4j;

import java.io.Serializable;

public class Coupon implements Serializable {
	private static final long serialVersionUID = 1L;
	public String couponId;
	public long actId;
	/** 3100 discount (preferential percent), 3200 cash (money), 3300 course (the books in bookIds). */
	public long cardType;
	public int cardCount;
	public float preferential;
	public int useDay;
	public String bookIds;
	public float money;
	public long updateTime;
	public boolean canUse;
	public long startTime;
	public String name;
	public long endTime;
}
