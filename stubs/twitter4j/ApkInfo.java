// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): an offered app upgrade.
package twitter4j;

import java.io.Serializable;

public class ApkInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int versionCode;
	public String versionName;
	public String channelId;
	public String url;
	public long fileSize;
	public String packageName;
	public String label;
}
