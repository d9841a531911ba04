// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a recharge amount entry.
package twitter4j;

public class RechargeItem {
	public int id;
	public String title;
	public boolean selected;
}
