/*
 * Lists the books whose download record has state 1, shows them as a checkbox list, and deletes
 * the files and records of the ticked books. loadBooks builds the list on a background thread. It
 * hands the list to the adapter through the main-thread handler and passes it to
 * LocalBooksLoadListener. The adapter's set of selected book ids is the shared state; refresh
 * copies its size into selectedCount, which drives the select-all toggle and the delete dialog's
 * message. Deleting clears the selection and reloads, so the list is rebuilt from the records each
 * time.
 */
package com.mivetor.lead21.resources;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

import twitter4j.Book;

/**
 * Manages the downloaded books: the storage summary, selecting one or all, and deleting the
 * selected books' files and records. MyBooksActivity is the same screen.
 */
public class LocalBooksActivity extends BaseActivity {

	/**
	 * Copy of bookAdapter.selected.size(), updated only in BookAdapter.refresh, so any change to
	 * selected must be followed by refresh.
	 */
	int selectedCount;
	Dialog deleteDialog;
	BookAdapter bookAdapter;
	/**
	 * Created while the activity is constructed on the main thread, so tasks posted from
	 * loadBooks' worker thread run on the main thread.
	 */
	final Handler handler = new Handler();
	TextView selectionText;
	TextView summaryText;
	private View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_books);
		setActionBarTitle(R.string.local_books_title);
		selectionText = (TextView) findViewById(R.id.selection_text);
		summaryText = (TextView) findViewById(R.id.summary_text);
		emptyView = findViewById(R.id.local_books_empty);
		findViewById(R.id.btn_delete).setOnClickListener(new LocalBooksActionListener(this));
		// The adapter must exist before loadBooks, because its posted task and showEmptyView both
		// use bookAdapter.
		bookAdapter = new BookAdapter();
		((ListView) findViewById(R.id.local_books_list)).setAdapter(bookAdapter);
		setEditable(false);
		loadBooks();
	}

	/**
	 * Lists the downloaded books off the main thread, then the summary follows.
	 */
	void loadBooks() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LeadApplication application = LeadApplication.getInstance();
				final List<Book> books = new ArrayList<Book>();
				HashSet<String> seen = new HashSet<String>();
				// Candidates come from the book map plus the user's own books, so one id can
				// appear twice.
				List<Book> known = new ArrayList<Book>(application.getBookMap().values());
				known.addAll(application.getOwnBooks());
				for (Book book : known) {
					BookRecord record = application.getBookRecord(book.bookId);
					// seen.add returns false for an id already taken, so a book with id "b7" in
					// both sources is listed once, at its place in the map.
					if (record != null && record.state == 1 && seen.add(book.bookId)) {
						books.add(book);
					}
				}
				// The adapter's list is replaced on the main thread; rows redraw at the next
				// notifyDataSetChanged, for example from refresh.
				handler.post(new Runnable() {
					@Override
					public void run() {
						bookAdapter.books = books;
					}
				});
				new LocalBooksLoadListener(LocalBooksActivity.this).onBooksLoaded(books);
			}
		}).start();
	}

	/**
	 * Sums the bytes at each book's record path, and sizeOf counts a folder's contents
	 * recursively. Books with no record or a missing file add 0, and an empty list gives 0.
	 */
	long computeTotalSize(List<Book> books) {
		long total = 0;
		for (Book book : books) {
			BookRecord record = LeadApplication.getInstance().getBookRecord(book.bookId);
			if (record != null && NetworkUtils.fileExists(record.filePath)) {
				total += FileUtils.sizeOf(new File(record.filePath));
			}
		}
		return total;
	}

	/**
	 * Used when no books are left: hides the summary and bottom bar, and refresh recounts the
	 * selection so the selection text follows.
	 */
	void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
		summaryText.setVisibility(View.GONE);
		findViewById(R.id.bottom_view).setVisibility(View.GONE);
		setEditable(false);
		bookAdapter.refresh();
	}

	/**
	 * Only true hides the empty view; false leaves it as it was, and showEmptyView sets it itself.
	 */
	void setEditable(boolean editable) {
		setRightButtonVisible(editable);
		if (editable) {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Selects all books, or none when all are selected.
	 */
	@Override
	protected void onRightClick() {
		// With 3 books and 1 selected, 1 < 3 selects all three; with 3 of 3 selected, the else
		// branch clears them.
		if (selectedCount < bookAdapter.books.size()) {
			for (Book book : bookAdapter.books) {
				bookAdapter.selected.add(book.bookId);
			}
		} else {
			bookAdapter.selected.clear();
		}
		bookAdapter.refresh();
	}

	/**
	 * The message uses selectedCount at the time the dialog is built, for example 2, and is not
	 * updated while the dialog is shown.
	 */
	void showDeleteDialog() {
		deleteDialog = new CustomDialog(this, false, getString(android.R.string.cancel),
				getString(android.R.string.ok), getString(R.string.local_books_delete_title),
				getString(R.string.local_books_delete_msg, selectedCount),
				new LocalBooksDismissListener(this), new LocalBooksConfirmListener(this), false);
		deleteDialog.show();
	}

	/**
	 * Selection is keyed by the string bookId and kept across loadBooks, so ticks survive a reload
	 * for books still listed.
	 */
	class BookAdapter extends BaseAdapter {

		List<Book> books = new ArrayList<Book>();
		final HashSet<String> selected = new HashSet<String>();

		/**
		 * Every selection change goes through here: it updates the count, queues the selection
		 * text update and redraws the rows.
		 */
		void refresh() {
			selectedCount = selected.size();
			handler.post(new UpdateSelectionTextTask(LocalBooksActivity.this));
			notifyDataSetChanged();
		}

		/**
		 * Deletes the selected books' folders and records, then lists the books again.
		 */
		void deleteSelected() {
			LeadApplication application = LeadApplication.getInstance();
			for (String bookId : selected) {
				BookRecord record = application.getBookRecord(bookId);
				if (record != null) {
					// deleteQuietly removes a file or a whole folder and reports no failure, so a
					// path that is already gone is skipped silently.
					FileUtils.deleteQuietly(new File(record.filePath));
				}
				// Runs for every selected id, including ids for which no record was found.
				application.removeBookRecord(bookId);
			}
			// Cleared before the reload so deleted ids do not stay in the selection and inflate
			// selectedCount.
			selected.clear();
			refresh();
			loadBooks();
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the book's numeric id, not the bookId string the selection is keyed on.
			return books.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled checkboxes, so text, tick and listener are all reset; otherwise a
			// reused row would keep the previous book's tick.
			CheckBox view = convertView == null ? new CheckBox(LocalBooksActivity.this)
					: (CheckBox) convertView;
			final Book book = books.get(position);
			view.setText(book.name);
			view.setChecked(selected.contains(book.bookId));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// remove returns false when the id was not selected, so each click toggles the
					// book in or out of the set.
					if (!selected.remove(book.bookId)) {
						selected.add(book.bookId);
					}
					refresh();
				}
			});
			return view;
		}
	}
}
