/*
 * Reads and writes the local tables of the signed-in user, each through its provider URI: the
 * account row, books and their download records, the cart, wealth, coupons, growth records, buy
 * history and recharge records. A single instance built on the application context serves every
 * caller. Most save methods follow one of three patterns. They replace a whole table, update a row
 * and insert when no row matched, or insert only what is missing. The readers turn cursor rows
 * back into model objects and close every cursor they open themselves.
 */
package com.mivetor.lead21.hd.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.mivetor.lead21.resources.BookRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Book;
import twitter4j.Coupon;
import twitter4j.GrowUp;
import twitter4j.RechargeRecord;
import twitter4j.UserSession;
import twitter4j.Wealth;

/**
 * The local store of the signed-in account, books, book records, cart, wealth and recharge
 * records. Every call goes through Lead21Provider by the ContentResolver; values go in as
 * selection arguments.
 */
public class AccountDatabase {

	/**
	 * Columns of the book table (buy_history uses some of them). The 18 columns line up one to
	 * one with the 18 values UserBookBrowseActivity.appendBookRows writes, each named after the
	 * Book field it holds.
	 */
	public interface BookColumns {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_BOOK_ID = "book_id";
		String COLUMN_BOOK_NAME = "name";
		String COLUMN_FILE_SIZE = "file_size";
		String COLUMN_FILENAME = "filename";
		String COLUMN_GRADE = "grade";
		String COLUMN_UNIT = "unit";
		String COLUMN_THEME = "theme";
		String COLUMN_LEVEL = "level";
		String COLUMN_NORMAL_PRICE = "price_o";
		String COLUMN_ACTIVITY_PRICE = "price_u";
		String COLUMN_PRICE = "price_f";
		String COLUMN_BUY_TIME = "create_time";
		String COLUMN_EXPIRE_TIME = "delete_time";
		/** Book.sort as listed; DownloadStatusUpdater writes the download status over it. */
		String COLUMN_STATE = "state";
		String COLUMN_COVER = "thumbnail";
		String COLUMN_URL = "url";
		String COLUMN_DOWNLOAD_ID = "download_id";

		/**
		 * Short aliases for the same columns; each string equals the COLUMN_ constant it copies,
		 * so both names select the same column.
		 */
		String ID = COLUMN_ID;
		String BOOK_ID = COLUMN_BOOK_ID;
		String NAME = COLUMN_BOOK_NAME;
		String THEME = COLUMN_THEME;
		String PRICE_F = COLUMN_PRICE;
		String THUMBNAIL = COLUMN_COVER;
		String DOWNLOAD_ID = COLUMN_DOWNLOAD_ID;
		String STATUS = COLUMN_STATE;
		/** A page of the grid is one grade and unit. */
		String GRADE = COLUMN_GRADE;
		String UNIT = COLUMN_UNIT;
		/** The page's title: the theme of its first book. */
		String PAGE_TITLE = COLUMN_THEME;
		/**
		 * Orders books by the value stored as _id, which bookValues fills with book.id.
		 */
		String SORT_ORDER = COLUMN_ID + " ASC";
	}

	/** Columns of book_cache: one download and reading record per book. */
	public interface BookCacheColumns {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_BOOK_ID = "book_id";
		String COLUMN_USER_ID = "user_id";
		String COLUMN_DOWNLOAD_STATUS = "download_status";
		String COLUMN_READING_PROGRESS = "reading_progress";
		String COLUMN_PROGRESS = "progress";
		String COLUMN_ERROR = "error";
		String COLUMN_STATE = "state";
	}

	/** Columns of the exam table: one stored result per exam. */
	public interface ExamColumns {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_EXAM_ID = "exam_id";
		String COLUMN_SCORE = "score";
		String COLUMN_STAGE = "stage";

		String EXAM_ID = COLUMN_EXAM_ID;
		/**
		 * EXAM_CODE names the stage column, not a separate code column.
		 */
		String EXAM_CODE = COLUMN_STAGE;
		String EXAM_SCORE = COLUMN_SCORE;
	}

	/** The exam table's columns under the names ExaminationActivity uses. */
	public interface Columns extends ExamColumns {
		/**
		 * The same column names as EXAM_CODE and EXAM_SCORE, under other names.
		 */
		String STAGE = COLUMN_STAGE;
		String SCORE = COLUMN_SCORE;
	}

	/** The exam table's columns under the name ExamUploadCallback uses. */
	public interface ExamTable extends ExamColumns {
	}

	public interface ShoppingCart {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_BOOK_ID = "book_id";
		String COLUMN_BOOK_LABEL = "book_label";
		String COLUMN_PRICE = "price";
		String COLUMN_SALE_PRICE = "sale_price";
		String COLUMN_FIT_PRICE = "fit_price";
		/** The whole book as JSON, keyed by the book table's column names. */
		String COLUMN_CONFIG_STR = "config_str";
	}

	/** The book table's columns in the order appendBookRows writes them. */
	public static final String[] COLUMNS = { BookColumns.COLUMN_ID, BookColumns.COLUMN_BOOK_ID,
			BookColumns.COLUMN_BOOK_NAME, BookColumns.COLUMN_FILE_SIZE, BookColumns.COLUMN_FILENAME,
			BookColumns.COLUMN_GRADE, BookColumns.COLUMN_UNIT, BookColumns.COLUMN_THEME,
			BookColumns.COLUMN_LEVEL, BookColumns.COLUMN_NORMAL_PRICE,
			BookColumns.COLUMN_ACTIVITY_PRICE, BookColumns.COLUMN_PRICE, BookColumns.COLUMN_BUY_TIME,
			BookColumns.COLUMN_EXPIRE_TIME, BookColumns.COLUMN_STATE, BookColumns.COLUMN_COVER,
			BookColumns.COLUMN_URL, BookColumns.COLUMN_DOWNLOAD_ID };

	/** Projection of the book table. */
	public static final String[] PROJECTION = COLUMNS;

	/**
	 * Includes "id", which readUserSession never reads but loadAccount sorts by; every other name
	 * maps to one UserSession field.
	 */
	public static final String[] USER_PROJECTION = { "id", "uid", "email", "ticket", "nick_name",
			"gender", "born", "img_url", "img_urls", "img_urlm", "img_urll", "img_urlt", "user_level",
			"create_type", "update_time", "login_type", "third_party_name", "third_party_uid", "token",
			"expire_time" };

	public static final String[] EXAM_PROJECTION = { ExamColumns.COLUMN_ID,
			ExamColumns.COLUMN_EXAM_ID, ExamColumns.COLUMN_SCORE, ExamColumns.COLUMN_STAGE };

	public static final String[] WEALTH_PROJECTION = { "_id", "wealth_id", "user_id", "wealth_type",
			"wealth_count", "act_id", "update_time", "delete_time" };

	/**
	 * Leaves out _id, user_id and error; queryBookRecord reads only the four values after book_id.
	 */
	private static final String[] BOOK_CACHE_PROJECTION = { BookCacheColumns.COLUMN_BOOK_ID,
			BookCacheColumns.COLUMN_DOWNLOAD_STATUS, BookCacheColumns.COLUMN_READING_PROGRESS, BookCacheColumns.COLUMN_PROGRESS,
			BookCacheColumns.COLUMN_STATE };

	/**
	 * Leaves out the cart's own _id, which queryCartBooks sorts by without reading.
	 */
	private static final String[] CART_PROJECTION = { ShoppingCart.COLUMN_BOOK_ID,
			ShoppingCart.COLUMN_BOOK_LABEL, ShoppingCart.COLUMN_PRICE, ShoppingCart.COLUMN_SALE_PRICE,
			ShoppingCart.COLUMN_FIT_PRICE, ShoppingCart.COLUMN_CONFIG_STR };

	/**
	 * The wealth_type value that saveGoldenBalance matches and inserts.
	 */
	private static final long GOLDEN_TYPE = 1000;

	/**
	 * Set by the first getInstance call and never cleared.
	 */
	private static AccountDatabase instance;

	private final ContentResolver resolver;

	private AccountDatabase(Context context) {
		resolver = context.getContentResolver();
	}

	/**
	 * Synchronized, so two threads calling at once still get one instance.
	 */
	public static synchronized AccountDatabase getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the singleton never keeps
			// an activity alive.
			instance = new AccountDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/** Starts the provider, so its database is open before the next calls. */
	public void prepare() {
		resolver.getType(Lead21Provider.BOOK_URI);
	}

	// ---- account ----

	/** The stored account saved last, or null. */
	public UserSession loadAccount() {
		UserSession session = null;
		// "id DESC" makes the first row the one with the largest id; any other rows are ignored.
		Cursor cursor = resolver.query(Lead21Provider.ACCOUNT_URI, USER_PROJECTION, null, null, "id DESC");
		if (cursor != null) {
			try {
				// With no rows, or a null cursor, the result stays null.
				if (cursor.moveToFirst()) {
					session = readUserSession(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return session;
	}

	/** Reads the account row the cursor stands on. */
	public UserSession readUserSession(Cursor cursor) {
		UserSession session = new UserSession();
		// getColumnIndexOrThrow throws if a column is missing, so a caller's cursor needs every
		// USER_PROJECTION column except id.
		session.uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
		session.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
		session.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("ticket"));
		session.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
		session.gender = cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
		session.born = cursor.getLong(cursor.getColumnIndexOrThrow("born"));
		session.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("img_url"));
		session.imgUrlSmall = cursor.getString(cursor.getColumnIndexOrThrow("img_urls"));
		session.imgUrlMedium = cursor.getString(cursor.getColumnIndexOrThrow("img_urlm"));
		session.imgUrlLarge = cursor.getString(cursor.getColumnIndexOrThrow("img_urll"));
		session.imgUrlThumb = cursor.getString(cursor.getColumnIndexOrThrow("img_urlt"));
		session.level = cursor.getInt(cursor.getColumnIndexOrThrow("user_level"));
		session.createType = cursor.getInt(cursor.getColumnIndexOrThrow("create_type"));
		session.updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
		session.loginType = cursor.getInt(cursor.getColumnIndexOrThrow("login_type"));
		session.thirdPartyName = cursor.getString(cursor.getColumnIndexOrThrow("third_party_name"));
		session.thirdPartyUid = cursor.getString(cursor.getColumnIndexOrThrow("third_party_uid"));
		session.token = cursor.getString(cursor.getColumnIndexOrThrow("token"));
		session.expireTime = cursor.getLong(cursor.getColumnIndexOrThrow("expire_time"));
		return session;
	}

	/**
	 * The 19 values readUserSession reads back, under the same column names; id is left to the
	 * table.
	 */
	private static ContentValues sessionValues(UserSession session) {
		ContentValues values = new ContentValues();
		values.put("uid", session.uid);
		values.put("email", session.email);
		values.put("ticket", session.sessionId);
		values.put("nick_name", session.nickName);
		values.put("gender", session.gender);
		values.put("born", session.born);
		values.put("img_url", session.imgUrl);
		values.put("img_urls", session.imgUrlSmall);
		values.put("img_urlm", session.imgUrlMedium);
		values.put("img_urll", session.imgUrlLarge);
		values.put("img_urlt", session.imgUrlThumb);
		values.put("user_level", session.level);
		values.put("create_type", session.createType);
		values.put("update_time", session.updateTime);
		values.put("login_type", session.loginType);
		values.put("third_party_name", session.thirdPartyName);
		values.put("third_party_uid", session.thirdPartyUid);
		values.put("token", session.token);
		values.put("expire_time", session.expireTime);
		return values;
	}

	/** Replaces the stored row of the session's uid. */
	public void saveUserSession(UserSession session) {
		if (session == null) {
			return;
		}
		// Deleting every row of this uid first leaves a single row of it after the insert. Columns
		// that sessionValues does not set go back to the table's defaults.
		resolver.delete(Lead21Provider.ACCOUNT_URI, "uid=?", new String[] { session.uid });
		resolver.insert(Lead21Provider.ACCOUNT_URI, sessionValues(session));
	}

	/** Updates the stored row of the session's uid, or stores it when there is none. */
	public void updateUserSession(UserSession session) {
		if (session == null) {
			return;
		}
		// update returns the number of rows changed. 0 means there is no stored row, so the
		// session is inserted instead, while a stored row keeps its id.
		if (resolver.update(Lead21Provider.ACCOUNT_URI, sessionValues(session), "uid=?",
				new String[] { session.uid }) == 0) {
			resolver.insert(Lead21Provider.ACCOUNT_URI, sessionValues(session));
		}
	}

	public void deleteUserSession(String uid) {
		resolver.delete(Lead21Provider.ACCOUNT_URI, "uid=?", new String[] { uid });
	}

	/** Sets the session id of the stored account; an empty one leaves it signed out. */
	public void saveSessionId(String sessionId) {
		ContentValues values = new ContentValues();
		// A null id is written as "", so readers see an empty ticket rather than null.
		values.put("ticket", sessionId == null ? "" : sessionId);
		// The null selection changes every account row, not only the one loadAccount returns.
		resolver.update(Lead21Provider.ACCOUNT_URI, values, null, null);
	}

	/** Keeps the account of this uid without its session (it was signed in elsewhere). */
	public void saveUid(String uid) {
		ContentValues values = new ContentValues();
		values.put("ticket", "");
		// Only the ticket is changed, so the other stored fields of the account stay. With no row
		// for this uid, a row holding just the uid and the empty ticket is inserted.
		if (resolver.update(Lead21Provider.ACCOUNT_URI, values, "uid=?", new String[] { uid }) == 0) {
			// uid is added only after the update, so the update itself never writes uid.
			values.put("uid", uid);
			resolver.insert(Lead21Provider.ACCOUNT_URI, values);
		}
	}

	/** Wipes everything stored for the previous account; exam results stay for upload. */
	public void clearUserData() {
		resolver.delete(Lead21Provider.ACCOUNT_URI, null, null);
		resolver.delete(Lead21Provider.BOOK_URI, null, null);
		resolver.delete(Lead21Provider.BOOK_CACHE_URI, null, null);
		resolver.delete(Lead21Provider.WEALTH_URI, null, null);
		resolver.delete(Lead21Provider.SHOPPING_CART_URI, null, null);
		resolver.delete(Lead21Provider.COUPON_URI, null, null);
		resolver.delete(Lead21Provider.BUY_HISTORY_URI, null, null);
		resolver.delete(Lead21Provider.RECHARGE_RECORD_URI, null, null);
		resolver.delete(Lead21Provider.GROW_UP_URI, null, null);
	}

	// ---- wealth and recharge records ----

	/** Replaces the stored wealth list. */
	public void saveWealthList(List<Wealth> list) {
		// A null list keeps the stored wealth, while an empty list clears it.
		if (list == null) {
			return;
		}
		resolver.delete(Lead21Provider.WEALTH_URI, null, null);
		for (Wealth wealth : list) {
			if (wealth == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("wealth_id", wealth.wealth_id);
			values.put("user_id", wealth.user_id);
			values.put("wealth_type", wealth.wealth_type);
			values.put("wealth_count", wealth.wealth_count);
			values.put("act_id", wealth.act_id);
			values.put("update_time", wealth.update_time);
			values.put("delete_time", wealth.delete_time);
			// Rows get the table's own ids; no Wealth field is written as _id.
			resolver.insert(Lead21Provider.WEALTH_URI, values);
		}
	}

	public List<Wealth> queryWealthList() {
		Cursor cursor = resolver.query(Lead21Provider.WEALTH_URI, WEALTH_PROJECTION, null, null, null);
		// A null cursor gives an empty list, not null.
		if (cursor == null) {
			return new ArrayList<Wealth>();
		}
		try {
			return readWealthList(cursor);
		} finally {
			cursor.close();
		}
	}

	/** Reads every row of a wealth cursor; the cursor stays open. */
	public List<Wealth> readWealthList(Cursor cursor) {
		List<Wealth> list = new ArrayList<Wealth>();
		if (cursor == null) {
			return list;
		}
		// Rewinds first, so rows are read from the start wherever the caller left the cursor;
		// afterwards the cursor stands past the last row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Wealth wealth = new Wealth();
			wealth.wealth_id = cursor.getLong(cursor.getColumnIndexOrThrow("wealth_id"));
			wealth.user_id = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
			wealth.wealth_type = cursor.getInt(cursor.getColumnIndexOrThrow("wealth_type"));
			wealth.wealth_count = cursor.getDouble(cursor.getColumnIndexOrThrow("wealth_count"));
			wealth.act_id = cursor.getLong(cursor.getColumnIndexOrThrow("act_id"));
			wealth.update_time = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
			wealth.delete_time = cursor.getLong(cursor.getColumnIndexOrThrow("delete_time"));
			list.add(wealth);
		}
		return list;
	}

	/** Sets the golden (type 1000) balance. */
	public void saveGoldenBalance(float balance) {
		ContentValues values = new ContentValues();
		values.put("wealth_count", balance);
		// Changes wealth_count of every row whose wealth_type is 1000.
		if (resolver.update(Lead21Provider.WEALTH_URI, values, "wealth_type=?",
				new String[] { String.valueOf(GOLDEN_TYPE) }) == 0) {
			// Reached only when no golden row exists. The new row holds just wealth_type and
			// wealth_count, for example 1000 and 12.5, and the other columns take their defaults.
			values.put("wealth_type", GOLDEN_TYPE);
			resolver.insert(Lead21Provider.WEALTH_URI, values);
		}
	}

	/** Stores the records, one row per recharge id; null entries are skipped. */
	public void saveRechargeRecords(List<RechargeRecord> records) {
		// Unlike the wealth list, stored records missing from this list are kept; only rows with a
		// matching recharge id are replaced.
		if (records == null) {
			return;
		}
		for (RechargeRecord record : records) {
			if (record == null) {
				continue;
			}
			// Delete then insert by recharge_id; if the list holds two records with one id, the
			// later one is what stays.
			resolver.delete(Lead21Provider.RECHARGE_RECORD_URI, "recharge_id=?",
					new String[] { String.valueOf(record.id) });
			ContentValues values = new ContentValues();
			values.put("recharge_id", record.id);
			values.put("user_id", record.userId);
			values.put("wealth_type", record.wealthType);
			values.put("affect_count", record.affectCount);
			values.put("create_time", record.createTime);
			values.put("reason", record.reason);
			values.put("act_id", record.actId);
			values.put("golden_balance", record.goldenBalance);
			resolver.insert(Lead21Provider.RECHARGE_RECORD_URI, values);
		}
	}

	// ---- books ----

	/** The book's 18 values; a grade or unit of -1 keeps the book's own. */
	private static ContentValues bookValues(Book book, long grade, long unit) {
		ContentValues values = new ContentValues();
		values.put(BookColumns.COLUMN_ID, book.id);
		values.put(BookColumns.COLUMN_BOOK_ID, book.bookId);
		values.put(BookColumns.COLUMN_BOOK_NAME, book.name);
		values.put(BookColumns.COLUMN_FILE_SIZE, book.fileSize);
		values.put(BookColumns.COLUMN_FILENAME, book.filename);
		// Any negative value keeps the book's own field. bookValues(book, 3, 2) files the book
		// under grade 3 and unit 2 whatever it carries, and (-1, -1) keeps both of its own.
		values.put(BookColumns.COLUMN_GRADE, grade < 0 ? book.grade : grade);
		values.put(BookColumns.COLUMN_UNIT, unit < 0 ? book.unit : unit);
		values.put(BookColumns.COLUMN_THEME, book.theme);
		values.put(BookColumns.COLUMN_LEVEL, book.level);
		values.put(BookColumns.COLUMN_NORMAL_PRICE, book.priceO);
		values.put(BookColumns.COLUMN_ACTIVITY_PRICE, book.priceU);
		values.put(BookColumns.COLUMN_PRICE, book.priceF);
		values.put(BookColumns.COLUMN_BUY_TIME, book.createTime);
		values.put(BookColumns.COLUMN_EXPIRE_TIME, book.deleteTime);
		// The state column takes book.sort, and readBook reads it back into sort.
		values.put(BookColumns.COLUMN_STATE, book.sort);
		values.put(BookColumns.COLUMN_COVER, book.thumbnail);
		values.put(BookColumns.COLUMN_URL, book.url);
		values.put(BookColumns.COLUMN_DOWNLOAD_ID, book.downloadId);
		return values;
	}

	/** Reads the book row the cursor stands on. */
	public Book readBook(Cursor cursor) {
		Book book = new Book();
		// Every COLUMNS name must be in the cursor or getColumnIndexOrThrow throws, so book
		// cursors need the full PROJECTION.
		book.id = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_ID));
		book.bookId = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BOOK_ID));
		book.name = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BOOK_NAME));
		book.fileSize = cursor.getInt(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_FILE_SIZE));
		book.filename = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_FILENAME));
		book.grade = cursor.getInt(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_GRADE));
		book.unit = cursor.getInt(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_UNIT));
		book.theme = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_THEME));
		book.level = cursor.getInt(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_LEVEL));
		book.priceO = cursor.getFloat(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_NORMAL_PRICE));
		book.priceU = cursor.getFloat(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_ACTIVITY_PRICE));
		book.priceF = cursor.getFloat(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_PRICE));
		book.createTime = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BUY_TIME));
		book.deleteTime = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_EXPIRE_TIME));
		book.sort = cursor.getInt(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_STATE));
		book.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_COVER));
		book.url = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_URL));
		book.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_DOWNLOAD_ID));
		return book;
	}

	private ArrayList<Book> queryBookRows(String selection, String[] args) {
		ArrayList<Book> books = new ArrayList<Book>();
		// A null cursor leaves the list empty.
		Cursor cursor = resolver.query(Lead21Provider.BOOK_URI, PROJECTION, selection, args,
				BookColumns.SORT_ORDER);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					books.add(readBook(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return books;
	}

	private static String[] idArg(Book book) {
		return new String[] { String.valueOf(book.id) };
	}

	/** Every stored book. */
	public ArrayList<Book> queryBooks() {
		return queryBookRows(null, null);
	}

	/** The stored book with this book id, or null. */
	public Book queryBook(String bookId) {
		ArrayList<Book> books = queryBookRows(BookColumns.COLUMN_BOOK_ID + "=?", new String[] { bookId });
		// If several rows share a book id, the one with the smallest _id is returned.
		return books.isEmpty() ? null : books.get(0);
	}

	/** The books of a book cursor by row id; the cursor is rewound. Null for a null cursor. */
	public HashMap<Long, Book> toBookMap(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		HashMap<Long, Book> map = new HashMap<Long, Book>();
		// A partly read cursor is rewound before reading and again after, so the caller can
		// iterate it from the start.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Book book = readBook(cursor);
			map.put(book.id, book);
		}
		cursor.moveToPosition(-1);
		return map;
	}

	public void insertBooks(List<Book> books) {
		// -1 keeps each book's own grade and unit.
		insertBooks(-1, -1, books);
	}

	/** Stores the books not stored yet (by row id); stored rows are left as they are. */
	public void insertBooks(long grade, long unit, List<Book> books) {
		if (books == null) {
			return;
		}
		for (Book book : books) {
			if (book == null) {
				continue;
			}
			// One lookup per book by _id. A book whose id repeats later in the list is skipped,
			// because the first copy is already in.
			Cursor cursor = resolver.query(Lead21Provider.BOOK_URI, new String[] { BookColumns.COLUMN_ID },
					BookColumns.COLUMN_ID + "=?", idArg(book), null);
			boolean stored = false;
			if (cursor != null) {
				try {
					stored = cursor.moveToFirst();
				} finally {
					cursor.close();
				}
			}
			if (!stored) {
				// Existing rows are never rewritten here; updateBooks is the call that overwrites
				// them.
				resolver.insert(Lead21Provider.BOOK_URI, bookValues(book, grade, unit));
			}
		}
	}

	public void updateBooks(List<Book> books) {
		updateBooks(-1, -1, books);
	}

	/**
	 * Writes the books over their stored rows, or stores them. A stored download id and status
	 * are kept unless the book carries its own download id.
	 */
	public void updateBooks(long grade, long unit, List<Book> books) {
		if (books == null) {
			return;
		}
		for (Book book : books) {
			if (book == null) {
				continue;
			}
			ContentValues values = bookValues(book, grade, unit);
			// A downloadId of 0 takes download_id and state out of the update, so a stored
			// download and its status survive a refresh from the server.
			if (book.downloadId == 0) {
				values.remove(BookColumns.COLUMN_DOWNLOAD_ID);
				values.remove(BookColumns.COLUMN_STATE);
			}
			if (resolver.update(Lead21Provider.BOOK_URI, values, BookColumns.COLUMN_ID + "=?", idArg(book)) == 0) {
				// The insert uses fresh values with every column, so a new row gets download_id 0
				// and state from book.sort.
				resolver.insert(Lead21Provider.BOOK_URI, bookValues(book, grade, unit));
			}
		}
	}

	/** Stores the books of one grid page (grade and unit). */
	public void savePageList(long grade, long unit, List<Book> books) {
		// Every book is filed under this grade and unit, overriding the book's own.
		updateBooks(grade, unit, books);
	}

	// ---- book records ----

	private static ContentValues recordValues(BookRecord record) {
		ContentValues values = new ContentValues();
		// Keyed by the book's bookId, not its row id; user_id and error are never written.
		values.put(BookCacheColumns.COLUMN_BOOK_ID, record.bookInfo.bookId);
		values.put(BookCacheColumns.COLUMN_DOWNLOAD_STATUS, record.downloadStatus);
		values.put(BookCacheColumns.COLUMN_READING_PROGRESS, record.readingProgress);
		values.put(BookCacheColumns.COLUMN_PROGRESS, record.progress);
		values.put(BookCacheColumns.COLUMN_STATE, record.state);
		return values;
	}

	/** Stores the record of a book that has none yet. */
	public void insertBookRecord(BookRecord record) {
		if (record == null || record.bookInfo == null) {
			return;
		}
		// queryBookRecord also reads the book row, but only whether it returns null matters here.
		if (queryBookRecord(record.bookInfo.bookId) == null) {
			resolver.insert(Lead21Provider.BOOK_CACHE_URI, recordValues(record));
		}
	}

	/** Writes the record over the stored one of its book, or stores it. */
	public void saveBookRecord(BookRecord record) {
		if (record == null || record.bookInfo == null) {
			return;
		}
		// Updates by book id first; 0 changed rows means there is no record yet, so one is
		// inserted.
		if (resolver.update(Lead21Provider.BOOK_CACHE_URI, recordValues(record),
				BookCacheColumns.COLUMN_BOOK_ID + "=?", new String[] { record.bookInfo.bookId }) == 0) {
			resolver.insert(Lead21Provider.BOOK_CACHE_URI, recordValues(record));
		}
	}

	/**
	 * The stored record of this book id with its stored book, or null. The file path is not
	 * stored; the caller sets it.
	 */
	public BookRecord queryBookRecord(String bookId) {
		BookRecord record = null;
		Cursor cursor = resolver.query(Lead21Provider.BOOK_CACHE_URI, BOOK_CACHE_PROJECTION,
				BookCacheColumns.COLUMN_BOOK_ID + "=?", new String[] { bookId }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Only the cache columns are read here; bookInfo is filled below, after the
					// cursor is closed.
					record = new BookRecord();
					record.downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(BookCacheColumns.COLUMN_DOWNLOAD_STATUS));
					record.readingProgress = cursor.getInt(cursor.getColumnIndexOrThrow(BookCacheColumns.COLUMN_READING_PROGRESS));
					record.progress = cursor.getInt(cursor.getColumnIndexOrThrow(BookCacheColumns.COLUMN_PROGRESS));
					record.state = cursor.getInt(cursor.getColumnIndexOrThrow(BookCacheColumns.COLUMN_STATE));
				}
			} finally {
				cursor.close();
			}
		}
		if (record != null) {
			// bookInfo stays null when the book table has no row for this id, but the record is
			// still returned.
			record.bookInfo = queryBook(bookId);
		}
		return record;
	}

	/** Drops the stored record of one book id. */
	public void clearCache(String key) {
		// Removes every record row of that book id, while the book row itself stays.
		resolver.delete(Lead21Provider.BOOK_CACHE_URI, BookCacheColumns.COLUMN_BOOK_ID + "=?", new String[] { key });
	}

	// ---- shopping cart ----

	/** Replaces the stored cart with these books. */
	public void saveCartBooks(List<Book> books) {
		// The cart is cleared before the null check, so a null list empties the cart, unlike the
		// other save methods.
		deleteCartBooks();
		if (books == null) {
			return;
		}
		for (Book book : books) {
			if (book == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(ShoppingCart.COLUMN_BOOK_ID, book.bookId);
			values.put(ShoppingCart.COLUMN_BOOK_LABEL, book.name);
			values.put(ShoppingCart.COLUMN_PRICE, book.priceO);
			values.put(ShoppingCart.COLUMN_SALE_PRICE, book.priceU);
			values.put(ShoppingCart.COLUMN_FIT_PRICE, book.priceF);
			// All 18 book values are copied into the JSON under the book table's column names. A
			// JSONException from put stops the copy, and the JSON built so far is still stored.
			ContentValues bookValues = bookValues(book, -1, -1);
			JSONObject json = new JSONObject();
			try {
				for (String key : bookValues.keySet()) {
					json.put(key, bookValues.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put(ShoppingCart.COLUMN_CONFIG_STR, json.toString());
			resolver.insert(Lead21Provider.SHOPPING_CART_URI, values);
		}
	}

	/** The stored cart in the order it was saved. */
	public ArrayList<Book> queryCartBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor cursor = resolver.query(Lead21Provider.SHOPPING_CART_URI, CART_PROJECTION, null, null,
				ShoppingCart.COLUMN_ID + " ASC");
		if (cursor == null) {
			return books;
		}
		try {
			while (cursor.moveToNext()) {
				Book book = new Book();
				String config = cursor.getString(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_CONFIG_STR));
				if (config != null) {
					try {
						// Null or unparsable JSON leaves the book's other fields at their
						// defaults, and only the five cart columns below are filled.
						readBookJson(book, new JSONObject(config));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The cart columns are read after the JSON, so they win over the same fields in
				// config_str.
				book.bookId = cursor.getString(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_BOOK_ID));
				book.name = cursor.getString(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_BOOK_LABEL));
				book.priceO = cursor.getFloat(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_PRICE));
				book.priceU = cursor.getFloat(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_SALE_PRICE));
				book.priceF = cursor.getFloat(cursor.getColumnIndexOrThrow(ShoppingCart.COLUMN_FIT_PRICE));
				books.add(book);
			}
		} finally {
			cursor.close();
		}
		return books;
	}

	private static void readBookJson(Book book, JSONObject json) {
		// Missing keys become 0 for numbers and null for strings. Name, book id and prices are not
		// read here, because the cart columns set them.
		book.id = json.optLong(BookColumns.COLUMN_ID);
		book.fileSize = json.optInt(BookColumns.COLUMN_FILE_SIZE);
		book.filename = json.optString(BookColumns.COLUMN_FILENAME, null);
		book.grade = json.optInt(BookColumns.COLUMN_GRADE);
		book.unit = json.optInt(BookColumns.COLUMN_UNIT);
		book.theme = json.optString(BookColumns.COLUMN_THEME, null);
		book.level = json.optInt(BookColumns.COLUMN_LEVEL);
		book.createTime = json.optLong(BookColumns.COLUMN_BUY_TIME);
		book.deleteTime = json.optLong(BookColumns.COLUMN_EXPIRE_TIME);
		book.sort = json.optInt(BookColumns.COLUMN_STATE);
		book.thumbnail = json.optString(BookColumns.COLUMN_COVER, null);
		book.url = json.optString(BookColumns.COLUMN_URL, null);
		book.downloadId = json.optLong(BookColumns.COLUMN_DOWNLOAD_ID);
	}

	public void deleteCartBooks() {
		resolver.delete(Lead21Provider.SHOPPING_CART_URI, null, null);
	}

	/** Drops these books (by book id) from the stored cart. */
	public void deleteCartBooks(List<String> bookIds) {
		if (bookIds == null) {
			return;
		}
		for (String bookId : bookIds) {
			// One delete per id; an id not in the cart changes nothing.
			resolver.delete(Lead21Provider.SHOPPING_CART_URI, ShoppingCart.COLUMN_BOOK_ID + "=?", new String[] { bookId });
		}
	}

	// ---- coupons, growth records, buy history ----

	/** Replaces the stored coupons. */
	public void saveCoupons(List<Coupon> coupons) {
		if (coupons == null) {
			return;
		}
		// A null list keeps the stored coupons, while any other list, even an empty one, replaces
		// them.
		resolver.delete(Lead21Provider.COUPON_URI, null, null);
		for (Coupon coupon : coupons) {
			if (coupon == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("coupon_id", coupon.couponId);
			values.put("act_Id", coupon.actId);
			values.put("card_type", coupon.cardType);
			values.put("card_count", coupon.cardCount);
			values.put("preferential", coupon.preferential);
			values.put("use_day", coupon.useDay);
			values.put("book_ids", coupon.bookIds);
			values.put("money", coupon.money);
			values.put("update_time", coupon.updateTime);
			// canUse goes in as 1 or 0, and queryCoupons maps any non-zero value back to true.
			values.put("can_use", coupon.canUse ? 1 : 0);
			values.put("start_time", coupon.startTime);
			values.put("name", coupon.name);
			values.put("end_time", coupon.endTime);
			resolver.insert(Lead21Provider.COUPON_URI, values);
		}
	}

	public List<Coupon> queryCoupons() {
		List<Coupon> coupons = new ArrayList<Coupon>();
		// A null projection returns every column, so each name read below must exist in the table
		// or getColumnIndexOrThrow throws.
		Cursor cursor = resolver.query(Lead21Provider.COUPON_URI, null, null, null, "_id ASC");
		if (cursor == null) {
			return coupons;
		}
		try {
			while (cursor.moveToNext()) {
				Coupon coupon = new Coupon();
				coupon.couponId = cursor.getString(cursor.getColumnIndexOrThrow("coupon_id"));
				coupon.actId = cursor.getLong(cursor.getColumnIndexOrThrow("act_Id"));
				coupon.cardType = cursor.getLong(cursor.getColumnIndexOrThrow("card_type"));
				coupon.cardCount = cursor.getInt(cursor.getColumnIndexOrThrow("card_count"));
				coupon.preferential = cursor.getFloat(cursor.getColumnIndexOrThrow("preferential"));
				coupon.useDay = cursor.getInt(cursor.getColumnIndexOrThrow("use_day"));
				coupon.bookIds = cursor.getString(cursor.getColumnIndexOrThrow("book_ids"));
				coupon.money = cursor.getFloat(cursor.getColumnIndexOrThrow("money"));
				coupon.updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
				coupon.canUse = cursor.getInt(cursor.getColumnIndexOrThrow("can_use")) != 0;
				coupon.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
				coupon.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				coupon.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
				coupons.add(coupon);
			}
		} finally {
			cursor.close();
		}
		return coupons;
	}

	/** Replaces the stored growth records. */
	public void saveGrowUpList(List<GrowUp> list) {
		if (list == null) {
			return;
		}
		// Same replace rule as the coupons: a null list keeps the stored rows and an empty one
		// clears them.
		resolver.delete(Lead21Provider.GROW_UP_URI, null, null);
		for (GrowUp growUp : list) {
			if (growUp == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			// The record's id goes in growup_id, while _id stays the table's own and sets the read
			// order.
			values.put("growup_id", growUp.id);
			values.put("user_id", growUp.userId);
			values.put("wealth_type", growUp.wealthType);
			values.put("affect_count", growUp.affectCount);
			values.put("create_time", growUp.createTime);
			values.put("reason", growUp.reason);
			values.put("act_id", growUp.actId);
			values.put("affect_id", growUp.affectId);
			values.put("title", growUp.title);
			values.put("name", growUp.name);
			values.put("has_time", growUp.hasTime);
			resolver.insert(Lead21Provider.GROW_UP_URI, values);
		}
	}

	public List<GrowUp> queryGrowUpList() {
		List<GrowUp> list = new ArrayList<GrowUp>();
		// Rows come back in _id order; GrowFragment re-sorts them by createTime.
		Cursor cursor = resolver.query(Lead21Provider.GROW_UP_URI, null, null, null, "_id ASC");
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				GrowUp growUp = new GrowUp();
				growUp.id = cursor.getLong(cursor.getColumnIndexOrThrow("growup_id"));
				growUp.userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
				growUp.wealthType = cursor.getInt(cursor.getColumnIndexOrThrow("wealth_type"));
				growUp.affectCount = cursor.getDouble(cursor.getColumnIndexOrThrow("affect_count"));
				growUp.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
				growUp.reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
				growUp.actId = cursor.getLong(cursor.getColumnIndexOrThrow("act_id"));
				growUp.affectId = cursor.getLong(cursor.getColumnIndexOrThrow("affect_id"));
				growUp.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				growUp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				growUp.hasTime = cursor.getLong(cursor.getColumnIndexOrThrow("has_time"));
				list.add(growUp);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Replaces the stored buy history. */
	public void saveBuyHistory(List<Book> books) {
		if (books == null) {
			return;
		}
		// Only six book fields are stored, so a Book read back by queryBuyHistory has every other
		// field at its default.
		resolver.delete(Lead21Provider.BUY_HISTORY_URI, null, null);
		for (Book book : books) {
			if (book == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(BookColumns.COLUMN_BOOK_ID, book.bookId);
			values.put(BookColumns.COLUMN_BOOK_NAME, book.name);
			values.put(BookColumns.COLUMN_FILENAME, book.filename);
			values.put(BookColumns.COLUMN_PRICE, book.priceF);
			values.put(BookColumns.COLUMN_BUY_TIME, book.createTime);
			values.put(BookColumns.COLUMN_COVER, book.thumbnail);
			resolver.insert(Lead21Provider.BUY_HISTORY_URI, values);
		}
	}

	public List<Book> queryBuyHistory() {
		List<Book> books = new ArrayList<Book>();
		// Rows come back in _id order with all columns, but only the six written fields are read.
		Cursor cursor = resolver.query(Lead21Provider.BUY_HISTORY_URI, null, null, null, BookColumns.COLUMN_ID + " ASC");
		if (cursor == null) {
			return books;
		}
		try {
			while (cursor.moveToNext()) {
				Book book = new Book();
				book.bookId = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BOOK_ID));
				book.name = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BOOK_NAME));
				book.filename = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_FILENAME));
				book.priceF = cursor.getFloat(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_PRICE));
				book.createTime = cursor.getLong(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_BUY_TIME));
				book.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(BookColumns.COLUMN_COVER));
				books.add(book);
			}
		} finally {
			cursor.close();
		}
		return books;
	}
}
