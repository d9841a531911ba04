// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a payment channel entry of the pay screen.
package twitter4j;

public class Payment {
	public int id;
	public int imageId;
	public String title;
	public boolean selected;
}
