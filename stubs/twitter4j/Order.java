// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a book or golden order.
package twitter4j;

public class Order {
	public String orderId;
	public String bookIds;
	public float money;
	public long payState;
}
