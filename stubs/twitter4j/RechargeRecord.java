// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): one golden recharge.
package twitter4j;

public class RechargeRecord {
	public long id;
	public long userId;
	public long wealthType;
	/** Golden added. */
	public double affectCount;
	public long createTime;
	public int reason;
	public long actId;
	public double goldenBalance;
}
