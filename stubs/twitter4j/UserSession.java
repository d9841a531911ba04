// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a signed-in user.
package twitter4j;

import java.io.Serializable;

public class UserSession implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uid;
	public String email;
	public String sessionId;
	public String nickName;
	public int gender;
	public long born;
	public String imgUrl, imgUrlSmall, imgUrlMedium, imgUrlLarge, imgUrlThumb;
	public int level;
	/** 0 registered with an account, 1 created by a third-party sign-in. */
	public int createType;
	public long updateTime;
	public int loginType;
	public String thirdPartyName, thirdPartyUid, token;
	/** -1: the session does not expire. */
	public long expireTime = -1;
}
