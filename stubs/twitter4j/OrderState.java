// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): an order's payment state (1 = paid).
package twitter4j;

public class OrderState {
	public String orderId;
	public int state;
}
