// Stands in for the lead21 API client's model (twitter4j package, the maker's own client): a book of the catalogue.
package twitter4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.internal.org.json.JSONException;

public class Book implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public String bookId;
	public String name;
	public int fileSize;
	/** The level letter I/S/B/A sits at index 8. */
	public String filename;
	public int grade;
	public int unit;
	public String theme;
	public int level;
	public float priceO;
	public float priceU;
	public float priceF;
	public long createTime;
	public long deleteTime;
	public int sort;
	public String thumbnail;
	public String url;
	public long downloadId;
	public boolean canBuy = true;
	public boolean isChecked;

	public Book() {
	}

	/** One book is one row id (the grid's cart check compares books restored from storage). */
	@Override
	public boolean equals(Object o) {
		return o instanceof Book && ((Book) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	Book(JSONObject o) {
		id = o.optLong("id");
		bookId = o.optString("bookId");
		name = o.optString("name");
		fileSize = o.optInt("fileSize");
		filename = o.optString("filename");
		grade = o.optInt("grade");
		unit = o.optInt("unit");
		theme = o.optString("theme");
		level = o.optInt("level", "ISBA".indexOf(filename.length() > 8 ? filename.charAt(8) : '?'));
		priceO = (float) o.optDouble("priceO", 0);
		priceU = (float) o.optDouble("priceU", 0);
		priceF = (float) o.optDouble("priceF", 0);
		createTime = o.optLong("createTime");
		deleteTime = o.optLong("deleteTime");
		sort = o.optInt("sort");
		thumbnail = onFileServer(o.optString("thumbnail"));
		url = onFileServer(o.optString("url"));
		canBuy = o.optBoolean("canBuy", true);
	}

	/** A path (leading '/') names a file of the server's file host. */
	private static String onFileServer(String url) {
		return url.startsWith("/") ? LeadServer.getInstance().getBaseUrl() + url : url;
	}

	/** Parses a JSON array of books; thumbnail and url may be paths on the server's file host. */
	public static List<Book> createFromJson(String json) throws TwitterException, JSONException {
		if (json == null) {
			throw new TwitterException(-1, "no content");
		}
		try {
			JSONArray array = new JSONArray(json);
			List<Book> books = new ArrayList<Book>();
			for (int i = 0; i < array.length(); i++) {
				books.add(new Book(array.getJSONObject(i)));
			}
			return books;
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
