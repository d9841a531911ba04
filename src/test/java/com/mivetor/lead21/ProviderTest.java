/*
 * Exercises the content provider and AccountDatabase through the ContentResolver, reading rows
 * back the way the app's screens and loaders do. Each test uses the resolver and database taken
 * from Host.context(). reopen() rewrites lead21.db straight on disk after closing the provider's
 * helper, and schema() then forces the provider to open it again, which runs the upgrade or
 * downgrade. time() and times() write and read only the update_time column. fill() and fields()
 * use reflection on public fields to build objects whose every field differs, and to compare
 * objects as one string.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.AccountDatabase.BookColumns;
import com.mivetor.lead21.hd.db.AccountDatabase.Columns;
import com.mivetor.lead21.hd.db.AccountDatabase.ExamColumns;
import com.mivetor.lead21.hd.db.AccountDatabase.ExamTable;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.resources.BookRecord;
import com.mivetor.lead21.resources.ProfileTabActivity;
import com.mivetor.lead21.resources.R;

import twitter4j.Book;
import twitter4j.RechargeRecord;
import twitter4j.UserSession;
import twitter4j.Wealth;

/** The provider as the app reaches it (content://com.mivetor.lead21.hd/TABLE[/ID]) and AccountDatabase on it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	/**
	 * One resolver per test instance; every provider call in the tests, including count() and
	 * times(), goes through it.
	 */
	private final ContentResolver resolver = Host.context().getContentResolver();
	/**
	 * The same AccountDatabase the app uses, so rows it writes are the rows the provider serves.
	 */
	private final AccountDatabase database = AccountDatabase.getInstance(Host.context());

	@Test
	public void storedAccountAndCoinsShowOnTheProfile() throws Exception {
		UserSession session = new UserSession();
		// The nanoTime suffix gives the uid and session values that no earlier row shares.
		session.uid = "u" + System.nanoTime();
		session.sessionId = "s" + System.nanoTime();
		session.nickName = "Reader";
		database.saveUserSession(session);
		Wealth golden = new Wealth();
		golden.wealth_type = 1000;
		golden.wealth_count = 37;
		database.saveWealthList(Arrays.asList(golden));

		// The profile started below reads the coin count that was saved here.
		Host.launch(); // the first screen restores the saved account
		ProfileTabActivity profile = Host.start(new Intent(Host.context(), ProfileTabActivity.class));
		TextView coins = profile.findViewById(R.id.coin_view);
		// getText() returns a CharSequence, so contentEquals compares its characters; the wait
		// lasts until the coin view reaches 37.
		assertTrue(Host.await(() -> "37".contentEquals(coins.getText())));
		assertEquals("Reader", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void tableAndIdUris() {
		final List<Uri> changes = new ArrayList<Uri>();
		// Passing true for notifyForDescendants makes the observer hear changes on every table and
		// row URI under the authority.
		resolver.registerContentObserver(Uri.parse("content://" + Lead21Provider.AUTHORITY), true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange, Uri uri) {
						changes.add(uri);
					}
				});
		// account keys its rows by "id", wealth by "_id": an id URI reaches the row either way
		for (Uri table : new Uri[] { Lead21Provider.ACCOUNT_URI, Lead21Provider.WEALTH_URI }) {
			changes.clear();
			// insert returns the table URI with the new row id appended, and it notifies only the
			// table URI, once.
			Uri row = resolver.insert(table, time(5));
			assertEquals(ContentUris.withAppendedId(table, ContentUris.parseId(row)), row);
			assertEquals(Arrays.asList(table), changes);
			Uri other = resolver.insert(table, time(6));
			// Both inserts are visible from the table URI.
			assertEquals(2, times(table, null).length);

			// The row URI restricts the query to that one row, so only its update_time of 5 comes
			// back.
			assertArrayEquals(new long[] { 5 }, times(row, null));
			assertEquals(1, resolver.update(row, time(7), null, null));
			// Only the row changed to 7; the other still holds 6, and the DESC order in times()
			// puts 7 first.
			assertArrayEquals(new long[] { 7, 6 }, times(table, "update_time=? OR update_time=?", "7", "6"));
			// A table-wide update with a selection changes only the row whose update_time is 6.
			assertEquals(1, resolver.update(table, time(8), "update_time=?", new String[] { "6" }));
			assertArrayEquals(new long[] { 8 }, times(other, null));

			changes.clear();
			// Updates and deletes that match nothing, including a delete by the unused id 999,
			// return 0 and send no change.
			assertEquals(0, resolver.update(table, time(9), "update_time=?", new String[] { "99" }));
			assertEquals(0, resolver.delete(table, "update_time=?", new String[] { "99" }));
			assertEquals(0, resolver.delete(ContentUris.withAppendedId(table, 999), null, null));
			assertTrue(changes.isEmpty());
			assertEquals(1, resolver.delete(row, null, null));
			// A delete by row URI notifies that row URI, not the table URI.
			assertEquals(Arrays.asList(row), changes);
			assertArrayEquals(new long[] { 8 }, times(table, null));
			// Empties the table for the next pass of the loop.
			assertEquals(1, resolver.delete(table, null, null));

			// The MIME types are built from the table name: for account, the table is
			// vnd.android.cursor.dir/account and a row is vnd.android.cursor.item/account.
			String name = table.getLastPathSegment();
			assertEquals("vnd.android.cursor.dir/" + name, resolver.getType(table));
			assertEquals("vnd.android.cursor.item/" + name, resolver.getType(row));
			// A URI with a second segment after the id, such as account/1/2, matches no pattern,
			// so getType and query reject it.
			Uri three = Uri.withAppendedPath(row, "2");
			assertThrows(IllegalArgumentException.class, () -> resolver.getType(three));
			assertThrows(IllegalArgumentException.class, () -> resolver.query(three, null, null, null, null));
			// A row URI combined with a selection is refused for update, and inserting on a row
			// URI is rejected.
			assertThrows(UnsupportedOperationException.class, () -> resolver.update(row, time(1), "update_time=?", new String[] { "5" }));
			assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, time(1)));
		}
	}

	@Test
	public void schemaAndUpgrades() {
		// The TreeMap sorts table names, so the expected list is in alphabetical order.
		Map<String, String> fresh = schema();
		assertEquals("[account, book, book_cache, buy_history, coupon, exam, grow_up, recharge_record, shoppingcart, wealth]",
				fresh.keySet().toString());

		// Builds the version-1 layout: the current tables without book_cache, each holding one
		// row.
		Map<String, String> older = new TreeMap<String, String>(fresh);
		older.remove("book_cache");
		reopen(older, 1); // version 1: book_cache is all that is added, the rows stay
		// After the upgrade, the CREATE text of every table matches a fresh install's.
		assertEquals(fresh, schema());
		for (String table : fresh.keySet()) {
			// The upgrade keeps the existing rows (one per table) and adds book_cache empty.
			assertEquals(table, table.equals("book_cache") ? 0 : 1, count(table));
		}

		// A version-1 file that already has book_cache makes the upgrade fail; the provider ends
		// with every current table present and empty.
		reopen(fresh, 1); // the upgrade fails: book_cache exists already
		assertEmptyAndCurrent(fresh);
		// Version 3 is above the provider's version, so opening it is a downgrade, which also
		// leaves empty current tables.
		reopen(fresh, 3); // a downgrade
		assertEmptyAndCurrent(fresh);
		// After the downgrade, the file's version is set back to the provider's version, 2.
		assertEquals(2, Lead21Provider.dbHelper.getReadableDatabase().getVersion());
	}

	@Test
	public void accountSessions() throws Exception {
		// Seeds 0 and 100 give the two sessions different values in every number and string field.
		UserSession first = fill(new UserSession(), 0), second = fill(new UserSession(), 100);
		database.saveUserSession(first);
		database.saveUserSession(second);
		// loadAccount returns the session saved last.
		assertEquals(fields(second), fields(database.loadAccount()));
		first.nickName = "again"; // a new login of the same account replaces its row
		database.saveUserSession(first);
		// Saving first again makes it the one loadAccount returns, and there are still only two
		// account rows.
		assertEquals(fields(first), fields(database.loadAccount()));
		assertEquals(2, count("account"));

		second.nickName = "edited"; // the profile's edit, read back as the profile's loader does
		database.updateUserSession(second);
		// USER_PROJECTION supplies the columns that readUserSession reads from the current cursor
		// row.
		Cursor cursor = resolver.query(Lead21Provider.ACCOUNT_URI, AccountDatabase.USER_PROJECTION, "uid =?",
				new String[] { second.uid }, null);
		cursor.moveToFirst();
		assertEquals(fields(second), fields(database.readUserSession(cursor)));
		cursor.close();

		database.saveUid(first.uid); // signed in elsewhere: the account stays without its session
		// saveUid keeps the account row but leaves its sessionId empty.
		assertEquals("", database.loadAccount().sessionId);
		database.deleteUserSession(first.uid); // log out
		// Once first's row is deleted, loadAccount falls back to second, which holds the edited
		// name.
		assertEquals("edited", database.loadAccount().nickName);
		ContentValues exam = new ContentValues();
		exam.put(Columns.EXAM_ID, 3);
		resolver.insert(Lead21Provider.EXAM_URI, exam);
		// clearUserData removes the account rows but leaves the exam row inserted just above.
		database.clearUserData(); // a new account: all but the exam results go
		assertNull(database.loadAccount());
		assertEquals(1, count("exam"));
	}

	@Test
	public void booksRecordsAndCart() throws Exception {
		Book one = fill(new Book(), 0), two = fill(new Book(), 50);
		database.insertBooks(Arrays.asList(one, two));
		// queryBooks returns the books in the order they were inserted.
		assertEquals(fields(one, two), fields(database.queryBooks().toArray()));

		Book listed = fill(new Book(), 0); // the page list again: no download of its own
		listed.name = "renamed";
		listed.downloadId = 0;
		listed.sort = 0;
		// For grade 7, unit 8, savePageList updates the book's name but keeps the stored
		// downloadId and sort when the listed book has 0 for them.
		database.savePageList(7, 8, Arrays.asList(listed));
		// insertBooks leaves an existing book as it is, so the name stays "renamed" rather than
		// going back to one's.
		database.insertBooks(Arrays.asList(one)); // stored already: left as it is
		Cursor page = resolver.query(Lead21Provider.BOOK_URI, AccountDatabase.PROJECTION,
				BookColumns.GRADE + "=7 and " + BookColumns.UNIT + "=8", null, BookColumns.SORT_ORDER);
		// toBookMap keys the cursor's books by id, so one's row can be picked out.
		Book back = database.toBookMap(page).get(one.id);
		page.close();
		assertEquals("renamed", back.name);
		assertEquals(one.downloadId, back.downloadId);
		assertEquals(one.sort, back.sort);

		BookRecord record = new BookRecord();
		record.bookInfo = one;
		record.progress = 40;
		database.insertBookRecord(record);
		record.progress = 60;
		database.insertBookRecord(record); // a book has one record: this one is not stored
		// The second insertBookRecord is ignored, so the progress stays at 40.
		assertEquals(40, database.queryBookRecord(one.bookId).progress);
		record.readingProgress = 3;
		record.downloadStatus = 1;
		// saveBookRecord overwrites the existing record, and reading it back brings in the book's
		// current name from the book table.
		database.saveBookRecord(record);
		BookRecord read = database.queryBookRecord(one.bookId);
		assertEquals("4 60 3 1 renamed", read.state + " " + read.progress + " " + read.readingProgress + " "
				+ read.downloadStatus + " " + read.bookInfo.name);
		// clearCache removes the book's record, so queryBookRecord returns null.
		database.clearCache(one.bookId);
		assertNull(database.queryBookRecord(one.bookId));

		database.saveCartBooks(Arrays.asList(one, two));
		assertEquals(fields(one, two), fields(database.queryCartBooks().toArray()));
		// deleteCartBooks takes book ids and removes only those books from the cart.
		database.deleteCartBooks(Arrays.asList(one.bookId));
		assertEquals(fields(two), fields(database.queryCartBooks().toArray()));
	}

	@Test
	public void wealthRechargeRecordsAndExamRows() throws Exception {
		Wealth golden = fill(new Wealth(), 0), other = fill(new Wealth(), 20);
		// Type 1000 is the wealth that saveGoldenBalance updates, so the expected golden object is
		// given 55 as well.
		golden.wealth_type = 1000;
		database.saveWealthList(Arrays.asList(golden, other));
		database.saveGoldenBalance(55);
		golden.wealth_count = 55;
		Cursor cursor = resolver.query(Lead21Provider.WEALTH_URI, AccountDatabase.WEALTH_PROJECTION, null, null, null);
		// readWealthList reads a cursor opened with WEALTH_PROJECTION, returning both rows in the
		// order they were saved.
		assertEquals(fields(golden, other), fields(database.readWealthList(cursor).toArray())); // the recharge screen's loader
		cursor.close();
		// saveWealthList replaces the whole list, so only other remains.
		database.saveWealthList(Arrays.asList(other));
		assertEquals(fields(other), fields(database.queryWealthList().toArray()));

		RechargeRecord early = fill(new RechargeRecord(), 0), late = fill(new RechargeRecord(), 30);
		// The null entry is skipped, and saving late again does not add a second row for it.
		database.saveRechargeRecords(Arrays.asList(early, null, late));
		database.saveRechargeRecords(Arrays.asList(late)); // one row per recharge id
		cursor = resolver.query(Lead21Provider.RECHARGE_RECORD_URI,
				new String[] { "_id", "affect_count", "golden_balance", "create_time" }, null, null, "create_time DESC");
		String rows = "";
		while (cursor.moveToNext()) {
			rows += cursor.getDouble(1) + " " + cursor.getDouble(2) + " " + cursor.getLong(3) + ";";
		}
		cursor.close();
		assertEquals(late.affectCount + " " + late.goldenBalance + " " + late.createTime + ";" + early.affectCount
				+ " " + early.goldenBalance + " " + early.createTime + ";", rows);

		ContentValues values = new ContentValues(); // an exam result as the exam screen stores it
		// The result is written under Columns names and read back under ExamColumns names, and
		// both sets name the same columns.
		values.put(Columns.EXAM_ID, 12);
		values.put(Columns.STAGE, "B");
		values.put(Columns.SCORE, 80);
		resolver.insert(Lead21Provider.EXAM_URI, values);
		cursor = resolver.query(Lead21Provider.EXAM_URI, AccountDatabase.EXAM_PROJECTION, null, null, null);
		cursor.moveToFirst(); // as the profile uploads it
		assertEquals("12 B 80", cursor.getInt(cursor.getColumnIndexOrThrow(ExamColumns.EXAM_ID)) + " "
				+ cursor.getString(cursor.getColumnIndexOrThrow(ExamColumns.EXAM_CODE)) + " "
				+ cursor.getInt(cursor.getColumnIndexOrThrow(ExamColumns.EXAM_SCORE)));
		cursor.close();
		// The selection is built into the string, so no arguments are passed.
		resolver.delete(Lead21Provider.EXAM_URI, ExamTable.EXAM_ID + "=" + 12, null); // uploaded
		assertEquals(0, count("exam"));
	}

	/**
	 * Used after a failed upgrade or a downgrade: the schema is current and every table is empty.
	 */
	private void assertEmptyAndCurrent(Map<String, String> fresh) {
		assertEquals(fresh, schema());
		for (String table : fresh.keySet()) {
			assertEquals(table, 0, count(table));
		}
	}

	/** lead21.db with these tables, a row in each, at this version, for the provider to open next. */
	private void reopen(Map<String, String> tables, int version) {
		// Closes the provider's helper first, so that its next use opens the rewritten file and
		// compares the file's version with its own.
		Lead21Provider.dbHelper.close();
		File file = Host.context().getDatabasePath("lead21.db");
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (Map.Entry<String, String> table : tables.entrySet()) {
			db.execSQL(table.getValue());
			// One row in each table shows afterwards whether the rows survived or were dropped.
			db.execSQL("INSERT INTO " + table.getKey() + " DEFAULT VALUES");
		}
		// setVersion stores the file's version; the helper compares this against its own version
		// when it opens the file.
		db.setVersion(version);
		db.close();
	}

	/** The provider's tables and their CREATE statements; the first call opens the provider. */
	private Map<String, String> schema() {
		// Any provider call creates the provider, which makes dbHelper usable below.
		resolver.getType(Lead21Provider.BOOK_URI);
		Map<String, String> tables = new TreeMap<String, String>();
		// SQLite's internal tables and Android's android_metadata are left out, so only the
		// provider's own tables are compared.
		Cursor c = Lead21Provider.dbHelper.getReadableDatabase().rawQuery("SELECT name, sql FROM sqlite_master"
				+ " WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null);
		while (c.moveToNext()) {
			tables.put(c.getString(0), c.getString(1));
		}
		c.close();
		return tables;
	}

	private int count(String table) {
		// A bare table URI with no projection counts every row in that table.
		Cursor c = resolver.query(Uri.parse("content://" + Lead21Provider.AUTHORITY + "/" + table), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static ContentValues time(long time) {
		ContentValues values = new ContentValues();
		values.put("update_time", time);
		return values;
	}

	private long[] times(Uri uri, String selection, String... args) {
		// When no arguments are given, null is passed instead of an empty array; the DESC order
		// fixes the order the tests compare against.
		Cursor c = resolver.query(uri, new String[] { "update_time" }, selection, args.length == 0 ? null : args, "update_time DESC");
		long[] times = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			times[i] = c.getLong(0);
		}
		c.close();
		return times;
	}

	/** Gives every number and string field of the object a value of its own. */
	private static <T> T fill(T object, int seed) throws Exception {
		// getFields lists public fields, including inherited ones; static fields are skipped.
		for (Field field : object.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Class<?> type = field.getType();
			// The seed rises for every non-static field, including fields of types left unset, so
			// no two set fields share a value; with seed 0, the first field gets 1.
			seed++;
			if (type == String.class) {
				field.set(object, field.getName() + seed);
			} else if (type == int.class) {
				field.setInt(object, seed);
			} else if (type == long.class) {
				// Longs are scaled by 1000: seed 3 gives 3000.
				field.setLong(object, seed * 1000L);
			} else if (type == float.class) {
				field.setFloat(object, seed + 0.5f);
			} else if (type == double.class) {
				field.setDouble(object, seed + 0.25);
			}
		}
		return object;
	}

	/** The number and string fields of the objects, name=value. */
	private static String fields(Object... objects) throws Exception {
		StringBuilder out = new StringBuilder();
		for (Object object : objects) {
			for (Field field : object.getClass().getFields()) {
				// Booleans are left out because fill() never sets them.
				if (!Modifier.isStatic(field.getModifiers()) && field.getType() != boolean.class) {
					out.append(field.getName()).append('=').append(field.get(object)).append(' ');
				}
			}
			// Separates the objects, so the order of the objects matters when two strings are
			// compared.
			out.append(";\n");
		}
		return out.toString();
	}
}
