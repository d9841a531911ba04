// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): one experience gain of a user.
package twitter4j;

import java.util.LinkedHashSet;
import java.util.Set;

public class GrowUp {
	/** Ids of the gains the profile screen has listed; cleared when it closes. */
	public static final Set<Long> set = new LinkedHashSet<Long>();

	public long id;
	public long userId;
	public int wealthType;
	/** Experience gained. */
	public double affectCount;
	public long createTime;
	public int reason;
	public long actId;
	public long affectId;
	public String title;
	public String name;
	public long hasTime;

	public static void clearSet() {
		set.clear();
	}
}
