// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a balance of one wealth type (1000 = golden).
package twitter4j;

public class Wealth {
	public long wealth_id;
	public long user_id;
	public int wealth_type;
	public double wealth_count;
	public long act_id;
	public long update_time;
	public long delete_time;
}
