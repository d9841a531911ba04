/*
 * Exposes the app's local SQLite database through a ContentProvider whose URIs name a table
 * directly by their first path segment. Each query, insert, update and delete turns its URI and
 * selection into a table, WHERE clause and arguments through UriSelection. It then runs the
 * statement on the static dbHelper created in onCreate and notifies observers of the URI when rows
 * change, so cursors registered in query can refresh. DatabaseHelper builds the full schema for a
 * new database and adds the book cache table when upgrading from version 1. If an upgrade or
 * downgrade throws, it drops and recreates every table.
 */
package com.mivetor.lead21.hd.db;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mivetor.lead21.hd.db.AccountDatabase.BookCacheColumns;
import com.mivetor.lead21.hd.db.AccountDatabase.BookColumns;
import com.mivetor.lead21.hd.db.AccountDatabase.ExamColumns;
import com.mivetor.lead21.hd.db.AccountDatabase.ShoppingCart;

public class Lead21Provider extends ContentProvider {
	public static final String AUTHORITY = "com.mivetor.lead21.hd";
	public static final String TABLE_ACCOUNT = "account";
	public static final String TABLE_EXAM = "exam";
	public static final String TABLE_BOOK = "book";
	public static final String TABLE_WEALTH = "wealth";
	public static final String TABLE_SHOPPING_CART = "shoppingcart";
	public static final String TABLE_COUPON = "coupon";
	public static final String TABLE_BUY_HISTORY = "buy_history";
	public static final String TABLE_RECHARGE_RECORD = "recharge_record";
	public static final String TABLE_GROW_UP = "grow_up";
	public static final String TABLE_BOOK_CACHE = "book_cache";
	
	/**
	 * Each of these URIs has exactly one path segment, the table name, which UriSelection uses as
	 * the table as given; appending a numeric row id, as insert does with
	 * ContentUris.withAppendedId, addresses a single row.
	 */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ACCOUNT);
	public static final Uri BOOK_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BOOK);
	public static final Uri BOOK_CACHE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BOOK_CACHE);
	public static final Uri EXAM_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_EXAM);
	public static final Uri WEALTH_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_WEALTH);
	public static final Uri SHOPPING_CART_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SHOPPING_CART);
	public static final Uri COUPON_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_COUPON);
	public static final Uri BUY_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BUY_HISTORY);
	public static final Uri RECHARGE_RECORD_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECHARGE_RECORD);
	public static final Uri GROW_UP_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_GROW_UP);
	
	private static final String DATABASE_NAME = "lead21.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade or
	 * onDowngrade when they differ; needsUpgrade also compares against this constant.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Public and static, assigned only in onCreate, so it is null until the provider has been
	 * created and is replaced each time a provider instance is created.
	 */
	public static SQLiteOpenHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// Opening the writable database here makes the helper's onCreate, onUpgrade or onDowngrade
		// run at provider start rather than on the first query.
		dbHelper.getWritableDatabase();
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// UriSelection throws IllegalArgumentException for URIs with zero or more than two path
		// segments, and UnsupportedOperationException when a row-id URI also carries a selection.
		UriSelection us = new UriSelection(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(us.table);
        // groupBy is null in every UriSelection built here and HAVING is passed as null; a null
        // projection returns all columns of the table.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, us.where, us.whereArgs, us.groupBy, null, sortOrder);
        // Because the cursor is registered for this URI and its descendants, a cursor on the book
        // URI is told to requery when update, delete or insert later notifies book or a row URI
        // such as book/5.
        c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		UriSelection us = new UriSelection(uri, selection, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(us.table, values, us.where, us.whereArgs);
        // Observers are notified only when at least one row was changed, so an update that matches
        // nothing triggers no requery.
        if(count > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        	
        }
        return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		UriSelection us = new UriSelection(uri, selection, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A table URI with no selection passes a null WHERE, which makes SQLiteDatabase.delete
        // remove every row of that table and return that row count.
        int count = db.delete(us.table, us.where, us.whereArgs);
        if(count > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}

	@Override
	public String getType(Uri uri) {
		UriSelection us = new UriSelection(uri, null, null);
        return TextUtils.isEmpty(us.where) ? ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + us.table :
            ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + us.table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
        // The one-argument constructor accepts only a bare table URI, so inserting through a row
        // URI such as book/3 throws IllegalArgumentException.
        UriSelection us = new UriSelection(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, in which case nothing is notified and null
        // is returned; on success the request URI plus the new row id is returned, e.g. book with
        // row 42 becomes book/42.
        long rowId = db.insert(us.table, null, values);
        if(rowId > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        	result = ContentUris.withAppendedId(uri, rowId);
        }
        
        return result;
	}
	
	/**
	 * Parsed form of a provider URI: the table comes from the first path segment, and a second
	 * segment is read as a numeric row id that becomes the whole WHERE clause.
	 */
	static class UriSelection {
        public final String table;
        public final String where;
        public final String[] whereArgs;
        /**
         * Neither constructor sets this, so query passes a null GROUP BY.
         */
        public String groupBy = null;
        
        /** URI with no selection */
        UriSelection(Uri uri) {
            // Used by insert, where no WHERE clause applies; for .../coupon the segments are
            // ["coupon"] and the table is "coupon".
            if(uri.getPathSegments().size() == 1) {
                table = uri.getPathSegments().get(0);
                where = null;
                whereArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
        
        /** URI with selection */
        UriSelection(Uri uri, String selection, String[] selectionArgs) {
            // A bare table URI passes the caller's selection and arguments through unchanged, so a
            // null selection means all rows.
            if(uri.getPathSegments().size() == 1) {
                // table only
                table = uri.getPathSegments().get(0);
                where = selection;
                whereArgs = selectionArgs;
            } else if(uri.getPathSegments().size() == 2) {
                // table and row id; the account table keys its rows by "id", the others by "_id"
                if(!TextUtils.isEmpty(selection)) throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                // ContentUris.parseId reads the last segment as a long, so account/7 yields "id=7"
                // and book/7 yields "_id=7"; a non-numeric segment throws NumberFormatException.
                // The id is written into the clause with no placeholders, so whereArgs is null.
                table = uri.getPathSegments().get(0);
                where = (TABLE_ACCOUNT.equals(table) ? "id" : BaseColumns._ID) + '=' + ContentUris.parseId(uri);
                whereArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }
	
	/**
	 * Owns schema creation and version changes for lead21.db. Its upgrade and downgrade paths fall
	 * back to dropping and recreating every table, discarding stored rows, when the normal step
	 * throws.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Lets a caller choose another file name, cursor factory or version instead of the
		 * lead21.db defaults.
		 */
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all ten tables for a new database. Each table made here must also be dropped
			// in dropAllTables, because the recovery paths call this method again after dropping,
			// and CREATE TABLE without IF NOT EXISTS fails on a table that is still there.
			db.execSQL("CREATE TABLE "
					+ TABLE_ACCOUNT
					+ " ("
					+ "id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "uid" + " INTEGER, "
					+ "email" + " TEXT, "
					+ "ticket" + " TEXT, "
					+ "nick_name" + " TEXT, " // nick name
					+ "gender" + " INTEGER, "  // gender
					+ "born" + " INTEGER, " // born
					+ "img_url" + " TEXT, " // img url
					+ "img_urls" + " TEXT, " // img urls
					+ "img_urlm" +" TEXT, "  // img url m
					+ "img_urll" +" TEXT, "  // img url l
					+ "img_urlt" +" TEXT, "  // img url t
					+ "user_level" +" INTEGER, "  // level
					+ "create_type" +" INTEGER, "  // createType
					+ "update_time" + " INTEGER, "  // update time
					+ "login_type" + " INTEGER, " // login type
					+ "third_party_name" + " TEXT, " // third party name
					+ "third_party_uid" + " TEXT, " // third party uid
					+ "token" + " TEXT, " // access token
					+ "expire_time" + " INTEGER " // expire time
					+ ");");
			
			// 创建用户钱包
			db.execSQL("CREATE TABLE "
					+ TABLE_WEALTH
					+ " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "wealth_id" + " INTEGER, "   // 该条钱包记录的id
					+ "user_id" + " INTEGER, "    // 用户id
					+ "wealth_type" + " INTEGER, " // 钱包记录的类型
					+ "wealth_count" + " REAL, "    // 金额
					+ "act_id" + " INTEGER, "    // 活动记录的id
					+ "update_time" + " INTEGER, "  // 更新时间
					+ "delete_time" + " INTEGER "  // 删除时间
					+ ");");
			
			// 创建购物车
			db.execSQL("CREATE TABLE "
					+ TABLE_SHOPPING_CART
					+ " ("
					+ ShoppingCart.COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ShoppingCart.COLUMN_BOOK_ID + " TEXT, " // 图书id
					+ ShoppingCart.COLUMN_BOOK_LABEL + " TEXT, " // 图书标签
					+ ShoppingCart.COLUMN_PRICE + " REAL, " // 图书原价
					+ ShoppingCart.COLUMN_SALE_PRICE + " REAL, " // 售价
					+ ShoppingCart.COLUMN_FIT_PRICE + " REAL, " // 优惠价
					+ ShoppingCart.COLUMN_CONFIG_STR + " TEXT " // json格式数据的原字符串
					+ ");");
			
			// 创建优惠券
			db.execSQL("CREATE TABLE "
					+ TABLE_COUPON
					+ " (" 
					+ "_id" 
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "coupon_id" + " TEXT, "   // 优惠券的id
					+ "act_Id" + " INTEGER, " // 标示该券是哪一个活动
					+ "card_type" + " INTEGER, "    // 卡类型
					+ "card_count" + " INTEGER, "    // 卡的点
					+ "preferential" + " INTEGER, "    // 优惠价
					+ "use_day" + " INTEGER, "  // 有效天数
					+ "book_ids" + " TEXT, "  // 可以使用的图书id
					+ "money" + " REAL, "  // 金额
					+ "update_time" + " INTEGER, "  // 更新时间
					+ "can_use" + " INTEGER, "  // 可用状态
					+ "start_time" + " INTEGER, " // 开始时间
					+ "name" + " TEXT, " // 名字
					+ "end_time" + " INTEGER " // 结束时间
					+ " );");
			
			// 创建购买历史的表
			db.execSQL("CREATE TABLE " + TABLE_BUY_HISTORY + " ( "
					+ BookColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ BookColumns.COLUMN_BOOK_ID + " TEXT, "
					+ BookColumns.COLUMN_BOOK_NAME + " TEXT, "
					+ BookColumns.COLUMN_FILENAME + " TEXT, "
					+ BookColumns.COLUMN_PRICE + " REAL, "
					+ BookColumns.COLUMN_BUY_TIME + " INTEGER, "  // buy时间
					+ BookColumns.COLUMN_COVER + " TEXT "
					+ " );");
			
			
			// 充值记录表
			db.execSQL("CREATE TABLE "
					+ TABLE_RECHARGE_RECORD
					+ " ("
					+ "_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "recharge_id" + " INTEGER, "   // 该条充值记录的id
					+ "user_id" + " INTEGER, "    // 用户id
					+ "wealth_type" + " INTEGER, " // 钱包记录的类型
					+ "affect_count" + " REAL, "    // 金额
					+ "create_time" + " INTEGER, "    // 创建时间
					+ "reason" + " INTEGER, "  // 原因
					+ "act_id" + " INTEGER, "  // 相关id
					+ "golden_balance" + " REAL "  // 金币余额
					+ ");");
			
			// 创建成长存折表
			db.execSQL("CREATE TABLE "
					+ TABLE_GROW_UP
					+ " ("
					+ "_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "growup_id" + " INTEGER, "   // 该条成长存折记录的id
					+ "user_id" + " INTEGER, "    // 用户id
					+ "wealth_type" + " INTEGER, " // 成长存折记录的类型
					+ "affect_count" + " REAL, "    // 金额
					+ "create_time" + " INTEGER, "    // 创建时间
					+ "reason" + " INTEGER, "  // 原因
					+ "act_id" + " INTEGER, "  // 相关id
					+ "affect_id" + " INTEGER, "  // 相关id
					+ "title" + " TEXT, "  // 标题
					+ "name" + " TEXT, "  // 名字
					+ "has_time" + " INTEGER "  // 有效时间
					+ " );");
			
			// 创建缓存图书表的表
			db.execSQL("CREATE TABLE " + TABLE_BOOK_CACHE + " ( "
					+ BookCacheColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ BookCacheColumns.COLUMN_BOOK_ID + " INTEGER, "  // book id
					+ BookCacheColumns.COLUMN_USER_ID + " INTEGER, "  // user id
					+ BookCacheColumns.COLUMN_DOWNLOAD_STATUS + " INTEGER, "
					+ BookCacheColumns.COLUMN_READING_PROGRESS + " INTEGER, "
					+ BookCacheColumns.COLUMN_PROGRESS + " INTEGER, "
					+ BookCacheColumns.COLUMN_ERROR + " INTEGER, "  // error
					+ BookCacheColumns.COLUMN_STATE + " INTEGER "  // state
					+ " );");
			
			db.execSQL("CREATE TABLE "
					+ TABLE_BOOK
					+ " ( "
					+ BookColumns.COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ BookColumns.COLUMN_BOOK_ID + " TEXT, "
					+ BookColumns.COLUMN_BOOK_NAME + " TEXT, "
					+ BookColumns.COLUMN_FILE_SIZE + " INTEGER, "
					+ BookColumns.COLUMN_FILENAME + " TEXT, "
					+ BookColumns.COLUMN_GRADE + " INTEGER, "
					+ BookColumns.COLUMN_UNIT + " INTEGER, "
					+ BookColumns.COLUMN_THEME + " INTEGER, "
					+ BookColumns.COLUMN_LEVEL + " INTEGER, "
					+ BookColumns.COLUMN_NORMAL_PRICE + " REAL, " // 普通购买Price
					+ BookColumns.COLUMN_ACTIVITY_PRICE + " REAL, " // 活动Price
					+ BookColumns.COLUMN_PRICE + " REAL, " // 图书当前价格
					+ BookColumns.COLUMN_BUY_TIME + " INTEGER, " // 购买时间
					+ BookColumns.COLUMN_EXPIRE_TIME + " INTEGER, " // 到期时间
					+ BookColumns.COLUMN_STATE + " INTEGER, " // 状态
					+ BookColumns.COLUMN_COVER + " TEXT, " // 封面
					+ BookColumns.COLUMN_URL + " TEXT, "
					+ BookColumns.COLUMN_DOWNLOAD_ID + " INTEGER "
					+ ");");
			
			db.execSQL("CREATE TABLE " + TABLE_EXAM + " ( "
					+ ExamColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ExamColumns.COLUMN_EXAM_ID + " INTEGER, "
					+ ExamColumns.COLUMN_SCORE + " INTEGER, "
					+ ExamColumns.COLUMN_STAGE + " TEXT " 
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			try {
				// needsUpgrade receives DATABASE_VERSION rather than newVersion, so the check
				// reduces to oldVersion < 2. A version-1 database gains book_cache, and any other
				// stored version is left as it is.
				if (needsUpgrade(oldVersion, DATABASE_VERSION)) {
					createBookCacheTable(db);
				}
			} catch (Exception e) {
				// If creating book_cache fails, for example because the table already exists,
				// every table is dropped and the schema rebuilt, losing all stored data.
				e.printStackTrace();
				dropAllTables(db);
				onCreate(db);
			}

		}
		
		/**
		 * onDowngrade exists in SQLiteOpenHelper only from API 11; on older platforms this
		 * override is not called.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// SQLiteOpenHelper's default onDowngrade throws SQLiteException, so opening a file
				// stored at a higher version lands in the catch and rebuilds the schema at the
				// current version.
				super.onDowngrade(db, oldVersion, newVersion);
			} catch (Exception e) {
				e.printStackTrace();
				dropAllTables(db);
				onCreate(db);
			}

		}
		
		public void createBookCacheTable(SQLiteDatabase db) {
			// This definition must stay identical to the book_cache statement in onCreate, because
			// databases upgraded from version 1 get the table from here while new databases get it
			// from onCreate.
			db.execSQL("CREATE TABLE " + TABLE_BOOK_CACHE + " ( "
					+ BookCacheColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ BookCacheColumns.COLUMN_BOOK_ID + " INTEGER, "  // book id
					+ BookCacheColumns.COLUMN_USER_ID + " INTEGER, "  // user id
					+ BookCacheColumns.COLUMN_DOWNLOAD_STATUS + " INTEGER, "
					+ BookCacheColumns.COLUMN_READING_PROGRESS + " INTEGER, "
					+ BookCacheColumns.COLUMN_PROGRESS + " INTEGER, "
					+ BookCacheColumns.COLUMN_ERROR + " INTEGER, "  // error
					+ BookCacheColumns.COLUMN_STATE + " INTEGER "  // state
					+ " );");
		}
		
		/**
		 * IF EXISTS keeps this from failing when only some tables exist, such as after a partly
		 * applied upgrade, so the following onCreate starts from an empty schema.
		 */
		private void dropAllTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_ACCOUNT);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_EXAM);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_BOOK);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_BOOK_CACHE);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_WEALTH);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_SHOPPING_CART);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_COUPON);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_BUY_HISTORY);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_RECHARGE_RECORD);
			db.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_GROW_UP);
		}
		
		private boolean needsUpgrade(int oldVersion, int newVersion) {
	        // The extra comparison with DATABASE_VERSION makes the result false for any stored
	        // version at or above the current one, whatever newVersion is passed; e.g. (1, 2)
	        // gives true and (2, 3) gives false.
	        return oldVersion < newVersion && oldVersion < DATABASE_VERSION;
	    }
	}

}
