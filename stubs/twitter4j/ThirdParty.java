// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a social platform account used to sign in.
package twitter4j;

public class ThirdParty {
	public String media_type;
	public String social_uid;
	public String access_token;
	public String username;
	public String headurl;
	public String gender;
}
