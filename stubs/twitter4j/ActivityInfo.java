// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a promotion activity and the cards its ticket grants.
package twitter4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public String name;
	public String imageUrl;
	public boolean canJoinAct;
	public boolean canGetCard;
	public boolean hasGetCard;
	public List<CardInfo> cardInfos = new ArrayList<CardInfo>();
}
