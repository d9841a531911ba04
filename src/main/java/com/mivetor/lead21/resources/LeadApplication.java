/*
 * Holds process-wide state in one instance that is registered in onCreate: the session, the lazily
 * built client and image loader, the book map, the owned books and the per-book records, plus a
 * queue of book downloads. startDownload queues a DownloadTask and runs it on a single worker
 * thread. The task streams the zip to the cache folder, reports percent progress through the
 * grid's callback, unpacks the zip into the book's folder and posts message 2.
 * onBookDownloadCompleted then reports to the server and removes the task. The book map, the owned
 * books and the records are guarded by the instance lock, and the queue is guarded by
 * downloadTasks.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import twitter4j.AsyncLead;
import twitter4j.Book;
import twitter4j.UserSession;

/**
 * The application: the session, the shared client and image loader, the book records and the book
 * download queue. Downloads run one at a time on a worker thread; states follow DownloadManager's
 * (1 pending, 2 running, 4 paused, 8 successful, 16 failed).
 */
public class LeadApplication extends Application {

	/**
	 * Task states. togglePause relies on their order and treats anything above PAUSED as ended.
	 */
	static final int STATE_PENDING = 1;
	static final int STATE_RUNNING = 2;
	static final int STATE_PAUSED = 4;
	static final int STATE_SUCCESSFUL = 8;
	static final int STATE_FAILED = 16;

	/**
	 * Set in onCreate; until then getInstance returns null.
	 */
	private static LeadApplication instance;

	private UserSession userSession;
	/**
	 * True once the session is decided, either by setUserSession or by the first
	 * onActivityResumed; after that the stored account is not read again.
	 */
	private boolean sessionLoaded;
	private boolean guest = true;
	private boolean kickedOut;
	private AsyncLead asyncLead;
	private ImageLoader imageLoader;
	private HashMap<String, Book> bookMap;
	private ArrayList<Book> ownBooks;
	/**
	 * Records by book id string. The same objects are returned again, so state written by a
	 * download task is seen by later lookups.
	 */
	private final HashMap<String, BookRecord> records = new HashMap<String, BookRecord>();

	Dialog networkDialog;
	/**
	 * Volatile, because endDownload clears it on the worker thread in the failure path while
	 * main-thread callers read it outside the lock.
	 */
	volatile boolean downloading;
	private Handler handler;
	/**
	 * A single worker thread: downloads run strictly one after another, and a status updater
	 * queued from a task runs only after that task returns.
	 */
	private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Tasks in request order; a task leaves the list only in endDownload.
	 */
	private final List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * The running task. togglePause resumes it to RUNNING, while other paused tasks go back to
	 * PENDING.
	 */
	private DownloadTask current;
	private long lastDownloadId;
	/**
	 * Held between openBookReader(Activity, BookRecord) and the handling of message 0, which uses
	 * and clears them.
	 */
	private Activity readerActivity;
	private BookRecord readerBook;

	public static LeadApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the handler is built, so code reached from it can already call
		// getInstance.
		instance = this;
		handler = new ApplicationMessageHandler(this, getMainLooper());
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public void setUserSession(UserSession session) {
		// Marks the session as decided even when it is null, so onActivityResumed never replaces a
		// sign-out with the stored account.
		sessionLoaded = true;
		userSession = session;
	}

	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public boolean isKickedOut() {
		return kickedOut;
	}

	public void setKickedOut(boolean kickedOut) {
		this.kickedOut = kickedOut;
	}

	/**
	 * The first screen that resumes restores the account saved by the last login.
	 */
	public void onActivityResumed() {
		if (!sessionLoaded) {
			sessionLoaded = true;
			userSession = AccountDatabase.getInstance(this).loadAccount();
			// No stored account means the app runs as a guest.
			guest = userSession == null;
		}
	}

	/**
	 * A new account: the owned books and records of the previous one are dropped.
	 */
	public void onLoggedIn() {
		kickedOut = false;
		// Under the instance lock, so a concurrent getBookRecord or getBookMap never sees a
		// half-cleared state; the next calls rebuild the list, the map and the records from the
		// database.
		synchronized (this) {
			ownBooks = null;
			bookMap = null;
			records.clear();
		}
	}

	/**
	 * Synchronized, so only one client is ever created and all callers share it.
	 */
	public synchronized AsyncLead getAsyncLead() {
		if (asyncLead == null) {
			asyncLead = new AsyncLead();
		}
		return asyncLead;
	}

	public synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			// init runs once, because the field is set here and tested under the same lock.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		return imageLoader;
	}

	/**
	 * The stored books by book id, read from the database on first use.
	 */
	public synchronized HashMap<String, Book> getBookMap() {
		if (bookMap == null) {
			bookMap = new HashMap<String, Book>();
			putBooks(AccountDatabase.getInstance(this).queryBooks());
		}
		return bookMap;
	}

	private void putBooks(List<Book> books) {
		if (books != null) {
			for (Book book : books) {
				// Books without a bookId are skipped, and a later book with the same id replaces
				// the earlier one.
				if (book != null && !TextUtils.isEmpty(book.bookId)) {
					bookMap.put(book.bookId, book);
				}
			}
		}
	}

	/**
	 * The signed-in user's bought books as the server last listed them (the grid fills it).
	 */
	public synchronized ArrayList<Book> getOwnBooks() {
		if (ownBooks == null) {
			ownBooks = new ArrayList<Book>();
		}
		return ownBooks;
	}

	/**
	 * A linear scan of the owned list. bookId is never null here, because getBookRecord returns
	 * early on an empty id.
	 */
	private boolean isOwned(String bookId) {
		for (Book book : getOwnBooks()) {
			if (book != null && bookId.equals(book.bookId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The book's record: kept in memory, else the stored one, else a new one for a known book.
	 * State 0 in the cloud, 1 downloaded, 3 for sale, 4 locked (signed out and not free); null for
	 * an unknown book.
	 */
	public synchronized BookRecord getBookRecord(String bookId) {
		if (TextUtils.isEmpty(bookId)) {
			return null;
		}
		// The record in memory comes first, then the stored one.
		BookRecord record = records.get(bookId);
		if (record == null) {
			record = AccountDatabase.getInstance(this).queryBookRecord(bookId);
		}
		Book book = getBookMap().get(bookId);
		// A miss reloads the stored books into the map once, so a book inserted after the map was
		// built is still found.
		if (book == null) {
			putBooks(AccountDatabase.getInstance(this).queryBooks());
			book = bookMap.get(bookId);
		}
		// An unknown book without a record yields null. A stored record whose book is missing from
		// the map keeps its own bookInfo.
		if (record == null) {
			if (book == null) {
				return null;
			}
			record = new BookRecord();
		}
		if (book != null) {
			record.bookInfo = book;
		}
		if (record.bookInfo == null) {
			return null;
		}
		// The default folder is the data path plus the file name without its extension: unit3.zip
		// gives <data>/unit3.
		if (TextUtils.isEmpty(record.filePath)) {
			record.filePath = new File(NetworkUtils.getDataPath(), folderName(record.bookInfo)).getPath();
		}
		// The state is worked out again on every call. A folder on disk wins as downloaded. A
		// queued download keeps its state, 2 from startDownload. Otherwise price and ownership
		// decide: a price of 0 gives 0, a paid book that is signed in but not owned gives 3, and a
		// signed-out user gives 4.
		if (NetworkUtils.fileExists(record.filePath)) {
			record.state = 1;
		} else if (getDownloadTask(record.bookInfo.id) == null) {
			boolean signedIn = userSession != null && !TextUtils.isEmpty(userSession.sessionId);
			// && binds before ||, so the condition reads: free, or signed in and owned.
			if (record.bookInfo.priceF <= 0 || signedIn && isOwned(bookId)) {
				record.state = 0;
			} else {
				record.state = signedIn ? 3 : 4;
			}
		}
		// The record is cached even when it came from the database, so the next call returns the
		// same object.
		records.put(bookId, record);
		return record;
	}

	/**
	 * Forgets the record of a book whose files were deleted.
	 */
	public synchronized void removeBookRecord(String bookId) {
		// Both the record in memory and its stored copy go, so the next lookup builds a new
		// record.
		records.remove(bookId);
		AccountDatabase.getInstance(this).clearCache(bookId);
	}

	static String folderName(Book book) {
		String name = book.filename;
		// Only a dot after the first character counts, so .hidden keeps its whole name. The
		// filename must not be null.
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The key of the book files' cipher (playlist and page coach files).
	 */
	public String getDecryptKey() {
		return getString(R.string.decrypt_key);
	}

	// ---- reader

	/**
	 * Opens the reader on the given downloaded book from the given screen.
	 */
	public void openBookReader(Activity activity, BookRecord record) {
		readerActivity = activity;
		readerBook = record;
		// The reader is opened from the handler, after the caller's click has returned.
		handler.sendEmptyMessage(0);
	}

	void openBookReader() {
		// Both fields are cleared after posting, so a repeated message 0 does nothing. A second
		// call before the message runs replaces the pair, and only the later book opens.
		if (readerActivity != null && readerBook != null) {
			handler.post(new OpenBookReaderTask(this, readerActivity, readerBook,
					new File(readerBook.filePath).getName()));
			readerActivity = null;
			readerBook = null;
		}
	}

	// ---- downloads

	/**
	 * One book download. position is the grid position whose cells show its progress.
	 */
	class DownloadTask implements Runnable {
		final BookRecord record;
		final long bookId;
		final long downloadId;
		BookBrowseCallbacks.BookBrowseCallback callback;
		/**
		 * -1 means no grid cell is tied to the task.
		 */
		int position = -1;
		/**
		 * Volatile: togglePause writes it on the caller's thread, while the worker's pause loop
		 * and getDownloadState read it.
		 */
		volatile int state = STATE_PENDING;
		/**
		 * The last percent reported, 0 to 100.
		 */
		int progress;

		DownloadTask(BookRecord record, long downloadId,
				BookBrowseCallbacks.BookBrowseCallback callback) {
			this.record = record;
			this.bookId = record.bookInfo.id;
			this.downloadId = downloadId;
			this.callback = callback;
		}

		DownloadStatus status() {
			return new DownloadStatus(bookId, progress, position);
		}

		@Override
		public void run() {
			// The archive is named after downloadId, which is unique in the process, so two tasks
			// never share a file; finally deletes it on every outcome.
			File archive = new File(getCacheDir(), downloadId + ".zip");
			// Separates a network failure from an unpack failure, which get different reports
			// below.
			boolean fetched = false;
			try {
				fetch(archive);
				fetched = true;
				unpack(archive, new File(record.filePath));
				state = STATE_SUCCESSFUL;
				// The state is set and saved before message 2, so onBookDownloadCompleted and the
				// refreshed grid see the book as downloaded.
				record.state = 1;
				AccountDatabase.getInstance(LeadApplication.this).saveBookRecord(record);
				// Carries the book's row id boxed as a Long, which ApplicationMessageHandler
				// unboxes.
				handler.obtainMessage(2, Long.valueOf(bookId)).sendToTarget();
			} catch (Exception e) {
				Logger.debug("download of " + record.bookInfo.bookId + " failed: " + e);
				state = STATE_FAILED;
				// The record goes back to in the cloud and any partial folder is removed, so
				// getBookRecord does not find the path and call the book downloaded.
				record.state = 0;
				deleteQuietly(new File(record.filePath));
				// A bad archive shows the decompress toast; a failed fetch goes to the grid's
				// onDownloadFailed.
				if (fetched) {
					handler.post(new ShowDecompressFailedToastTask(LeadApplication.this, record));
				} else if (callback != null) {
					callback.onDownloadFailed(status());
				}
				// Only the failure path ends the task here; on success onBookDownloadCompleted
				// ends it on the main thread.
				endDownload(this);
			} finally {
				archive.delete();
			}
		}

		private void fetch(File archive) throws IOException, InterruptedException {
			HttpURLConnection connection = (HttpURLConnection) new URL(record.bookInfo.url).openConnection();
			InputStream in = null;
			OutputStream out = null;
			try {
				// Any status other than 200, including a redirect, fails the download.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				// Content-Length is used when the server sends a positive one; otherwise the
				// book's fileSize is used.
				long total = connection.getContentLength() > 0 ? connection.getContentLength()
						: record.bookInfo.fileSize;
				in = connection.getInputStream();
				out = new FileOutputStream(archive);
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The pause check runs once per chunk. The worker waits on the task's lock,
					// which togglePause takes before it calls notifyAll, so the wake-up is not
					// missed. The connection stays open while the task is paused.
					synchronized (this) {
						while (state == STATE_PAUSED) {
							wait();
						}
					}
					out.write(buffer, 0, n);
					done += n;
					// With a total of 2,000,000 bytes and 500,000 bytes done, the result is 25.
					// The product is a long, so it cannot overflow, it is capped at 100 when more
					// bytes arrive than expected, and it is 0 when the size is unknown.
					int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
					// The callback fires only when the percent changes, so there are at most about
					// 101 progress calls.
					if (percent != progress) {
						progress = percent;
						if (callback != null) {
							callback.onDownloadStarted(status());
						}
					}
				}
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
				connection.disconnect();
			}
		}
	}

	/**
	 * What a download reports to the grid.
	 */
	public static class DownloadStatus {
		public final long bookId;
		public final int progress;
		public final int position;

		DownloadStatus(long bookId, int progress, int position) {
			this.bookId = bookId;
			this.progress = progress;
			this.position = position;
		}
	}

	/**
	 * Starts the download of a book in the cloud, or pauses/resumes it when it is already queued.
	 * Without a network the network dialog is shown instead.
	 */
	public void startDownload(Activity activity, BookRecord record,
			BookBrowseCallbacks.BookBrowseCallback callback) {
		// For a book already queued, the callback is rebound first, so pause and resume events
		// reach the grid that is currently showing.
		DownloadTask task = getDownloadTask(record.bookInfo.id);
		if (task != null) {
			task.callback = callback;
			togglePause(task);
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			showNetworkDialog(activity);
			return;
		}
		synchronized (downloadTasks) {
			// The id is the current time in milliseconds, but always at least one above the last
			// id. Two calls in the same millisecond, 1000, get 1000 and 1001.
			lastDownloadId = Math.max(lastDownloadId + 1, System.currentTimeMillis());
			task = new DownloadTask(record, lastDownloadId, callback);
			downloadTasks.add(task);
		}
		// While the task stays queued, getBookRecord leaves this state alone.
		record.state = 2;
		ContentValues values = new ContentValues();
		values.put(AccountDatabase.BookColumns.DOWNLOAD_ID, task.downloadId);
		// The stored row for the book's row id gets the new download id.
		getContentResolver().update(Lead21Provider.BOOK_URI, values,
				AccountDatabase.BookColumns.ID + "=?", new String[] { String.valueOf(task.bookId) });
		// The task is already in the queue, so showDownloadToast finds it by this address.
		handler.obtainMessage(1, Uri.parse(record.bookInfo.url)).sendToTarget();
		getAsyncLead().reportDownloadBegin(sessionId(), record.bookInfo.bookId,
				new DownloadStartListener(this));
		// A new task waits behind a running one; otherwise it starts at once.
		if (!downloading) {
			startNextDownload();
		}
	}

	private void togglePause(DownloadTask task) {
		synchronized (task) {
			// Ended tasks (8, 16) are left alone, a paused task resumes, and a pending or running
			// task pauses.
			if (task.state > STATE_PAUSED) {
				return;
			} else if (task.state == STATE_PAUSED) {
				// A paused running task goes back to RUNNING and wakes from its wait in fetch; a
				// task paused before it started goes back to PENDING, so startNextDownload can
				// pick it.
				task.state = task == current ? STATE_RUNNING : STATE_PENDING;
				task.notifyAll();
				if (task.callback != null) {
					task.callback.onDownloadResumed(task.status());
				}
			} else {
				task.state = STATE_PAUSED;
				if (task.callback != null) {
					task.callback.onDownloadPaused(task.status());
				}
			}
		}
		// Pausing the running task does not clear downloading, so this starts work only when the
		// worker is idle.
		if (!downloading) {
			startNextDownload();
		}
	}

	/**
	 * Hands a grid's callback to the queued download of the given book, if any.
	 */
	public void attachDownload(long id, String filename, long downloadId,
			BookBrowseCallbacks.BookBrowseCallback callback) {
		DownloadTask task = getDownloadTask(id);
		if (task != null) {
			task.callback = callback;
		}
	}

	/**
	 * The queued or running download of the book with the given row id, or null.
	 */
	public DownloadTask getDownloadTask(long bookId) {
		synchronized (downloadTasks) {
			for (DownloadTask task : downloadTasks) {
				if (task.bookId == bookId) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The state of the download with the given id (4 = paused), 0 when there is none.
	 */
	public int getDownloadState(long downloadId) {
		synchronized (downloadTasks) {
			for (DownloadTask task : downloadTasks) {
				if (task.downloadId == downloadId) {
					return task.state;
				}
			}
		}
		return 0;
	}

	/**
	 * Starts the first pending download unless one is running.
	 */
	void startNextDownload() {
		synchronized (downloadTasks) {
			// Tested again under the queue lock, so two callers cannot both start a task.
			if (downloading) {
				return;
			}
			for (DownloadTask task : downloadTasks) {
				// The first pending task in queue order; paused tasks are skipped.
				if (task.state == STATE_PENDING) {
					downloading = true;
					current = task;
					task.state = STATE_RUNNING;
					if (task.callback != null) {
						task.callback.onDownloadStarted(task.status());
					}
					downloadExecutor.execute(task);
					return;
				}
			}
		}
	}

	/**
	 * Takes an ended download off the queue, writes its status and goes on with the next one.
	 */
	private void endDownload(DownloadTask task) {
		synchronized (downloadTasks) {
			downloadTasks.remove(task);
			current = null;
			downloading = false;
		}
		if (task.callback != null) {
			task.callback.onDownloadFinished(task.status());
		}
		// Runs on the download executor, so it comes after the worker's current run has returned.
		downloadExecutor.execute(new DownloadStatusUpdater(this, task.state, task.bookId));
	}

	/**
	 * On the main thread once a book is unpacked: the toast, the grid and the server are told.
	 */
	void onBookDownloadCompleted(long bookId) {
		DownloadTask task = getDownloadTask(bookId);
		// The task can already be gone, for example after a failure, in which case nothing is
		// reported.
		if (task == null) {
			return;
		}
		handler.post(new ShowDownloadFinishedToastTask(this, task.record));
		getAsyncLead().reportDownloaded(sessionId(), task.record.bookInfo.bookId,
				new DownloadCompletionListener(this, task.record,
						task.callback instanceof BookBrowseCallbacks.BookBrowseListener
								? (BookBrowseCallbacks.BookBrowseListener) task.callback : null));
		// The task is ended before onRefresh, so the refreshed cells find no queued task for this
		// book.
		endDownload(task);
		if (task.callback != null) {
			task.callback.onRefresh();
		}
	}

	/**
	 * The "in downloading" toast for the queued book whose archive has the given address.
	 */
	void showDownloadToast(Uri uri) {
		synchronized (downloadTasks) {
			for (DownloadTask task : downloadTasks) {
				// Matches the exact address string that startDownload parsed; the first match
				// wins.
				if (uri.toString().equals(task.record.bookInfo.url)) {
					handler.post(new ShowDownloadingToastTask(this, task.record));
					return;
				}
			}
		}
	}

	private void showNetworkDialog(Activity activity) {
		networkDialog = new CustomDialog(activity, false, R.string.network_dialog_cancel,
				R.string.network_dialog_settings, R.string.network_dialog_title,
				R.string.network_dialog_msg, new NetworkDialogDismissListener(this),
				new OpenWifiSettingsListener(this, activity), false);
		// Errors from show, such as a window token that is no longer valid, are dropped and no
		// dialog appears.
		try {
			networkDialog.show();
		} catch (Exception e) {
		}
	}

	private String sessionId() {
		// Without a session or sessionId, the reports carry an empty id.
		return userSession == null || userSession.sessionId == null ? "" : userSession.sessionId;
	}

	static void unpack(File archive, File folder) throws IOException {
		folder.mkdirs();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
		try {
			ZipEntry entry;
			int count = 0;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry name is resolved under the book folder.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are created for entries whose directories are not listed in
					// the archive.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// ZipInputStream returns end of stream at the end of each entry, so only
						// the current entry is copied.
						IOUtils.copy(zip, out);
					} finally {
						out.close();
					}
					count++;
				}
			}
			// An archive with no entries, or only directories, counts as a failure and takes the
			// decompress-failed path.
			if (count == 0) {
				throw new IOException("empty archive");
			}
		} finally {
			zip.close();
		}
	}

	static void deleteQuietly(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children are removed first, because a folder that is not empty cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteQuietly(child);
			}
		}
		file.delete();
	}
}
