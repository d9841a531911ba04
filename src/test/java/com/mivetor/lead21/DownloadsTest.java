/*
 * Robolectric tests that drive the book grid, the reader and the downloaded-books screen by taps,
 * then check toasts, cell marks, files under NetworkUtils.getDataPath() and the records the server
 * keeps. A download is slowed or broken by pointing a Book's url at SlowServer, a loopback socket
 * that sends the headers and only as much of the body as the test asks, keeping the rest until the
 * test writes it. Helpers find a grid cell by its book name, read the resource id of its indicator
 * drawable, and read ProgressView's private paused flag by reflection. Host supplies sign-in,
 * waiting and server calls; within a test the steps depend on each other and share one grid and
 * session.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.resources.BookReaderActivity;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.PageCoachParser;
import com.mivetor.lead21.resources.PlaylistParser;
import com.mivetor.lead21.resources.ProgressView;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.SettingActivity;
import com.mivetor.lead21.resources.UserBookBrowseActivity;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.Book;
import twitter4j.GrowUp;
import twitter4j.UserSession;

/** Book downloads from the grid, the reader and the downloaded books screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Test
	public void boughtBooksDownloadOneAtATimeAndATapPausesAndResumes() throws Exception {
		// Signs in and buys two books so that both show in the grid as in the cloud.
		UserSession session = Host.signIn();
		Host.buy(session, "B0002,B0003");
		ActivityController<UserBookBrowseActivity> gridLife = openGridLife();
		UserBookBrowseActivity grid = gridLife.get();
		assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "Sam and the Sun")));
		Book first = LeadApplication.getInstance().getBookMap().get("B0002");
		// The real archive bytes are fetched from the book's own url before it is replaced, so
		// SlowServer can serve a genuine archive in two parts.
		byte[] archive = IOUtils.toByteArray(new URL(first.url));
		try (SlowServer server = new SlowServer()) {
			first.url = server.url;
			// Both taps happen before any byte is served, so the second download is queued behind
			// the first.
			tap(grid, "Sam and the Sun");
			tap(grid, "Big Bus Day");
			Host.idle(500);
			assertTrue(ShadowToast.showedToast("Downloading Sam and the Sun\u2026"));
			assertTrue(ShadowToast.showedToast("Downloading Big Bus Day\u2026"));
			// Sends the full Content-Length but only the first half of the body, then keeps the
			// stream open, so the download stalls at half until the rest is written.
			OutputStream rest = server.answer("200 OK", archive, archive.length / 2);
			// Integer math as the cell shows it: for a 1001-byte archive, 500 * 100 / 1001 gives
			// "49%".
			String half = archive.length / 2 * 100 / archive.length + "%";
			assertTrue(Host.await(() -> half.equals(text(cell(grid, "Sam and the Sun"), R.id.book_desc))));
			assertEquals(View.VISIBLE, cell(grid, "Sam and the Sun").findViewById(R.id.book_dl_progress).getVisibility());

			// A tap on a cell that is downloading pauses it instead of starting anything.
			tap(grid, "Sam and the Sun");
			Host.idle(500);
			assertEquals("Download paused.", ShadowToast.getTextOfLatestToast());
			assertTrue(paused(cell(grid, "Sam and the Sun")));
			// leaving the grid and coming back rebinds the cell: it keeps the percent and the pause
			Loader<?> shown = grid.getSupportLoaderManager().getLoader(0);
			gridLife.pause().resume();
			Host.awaitPage(grid, shown);
			Host.idle(500);
			assertEquals(half, text(cell(grid, "Sam and the Sun"), R.id.book_desc));
			assertTrue(paused(cell(grid, "Sam and the Sun")));
			// The same tap on a paused cell resumes it.
			tap(grid, "Sam and the Sun");
			Host.idle(500);
			assertEquals("Download resumed.", ShadowToast.getTextOfLatestToast());
			assertFalse(paused(cell(grid, "Sam and the Sun")));
			// the second book waits for the first
			assertFalse(new File(NetworkUtils.getDataPath(), "book0003B").exists());

			// Writes from the half mark to the end, so an odd length is covered: for 1001 bytes,
			// 500 went out earlier and 501 go here.
			rest.write(archive, archive.length / 2, archive.length - archive.length / 2);
			rest.close();
			// Waiting for the second book's toast is enough, because the downloads run one at a
			// time and the first must already be done.
			assertTrue(Host.await(() -> ShadowToast.showedToast("Big Bus Day has been downloaded.")));
		}
		assertTrue(ShadowToast.showedToast("Sam and the Sun has been downloaded."));
		Host.idle(500);
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "Sam and the Sun")));
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "Big Bus Day")));
		// A page image inside book0002S shows the archive was unpacked and not only stored.
		assertTrue(new File(NetworkUtils.getDataPath(), "book0002S/page02.png").exists());
		// the server was told of each finished download
		assertTrue(growUps(session).containsAll(Arrays.asList("Downloaded Sam and the Sun", "Downloaded Big Bus Day")));
	}

	@Test
	public void aPresetDownloadsAndOpensInTheReaderWhichKeepsTheProgress() throws Exception {
		ActivityController<UserBookBrowseActivity> gridLife = openGridLife();
		UserBookBrowseActivity grid = gridLife.get();
		assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));
		// The download helper returns only after the finished toast and an idle pass, so the marks
		// below are already rebound.
		download(grid, "The Red Hen");
		assertTrue(ShadowToast.showedToast("Downloading The Red Hen\u2026"));
		File folder = new File(NetworkUtils.getDataPath(), "book0001I");
		// The playlist and a page image in book0001I show the preset's archive was unpacked.
		assertTrue(new File(folder, "playlist.xml").exists() && new File(folder, "page02.png").exists());
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "The Red Hen")));
		assertEquals(View.GONE, cell(grid, "The Red Hen").findViewById(R.id.book_dl_progress).getVisibility());
		// the server took the report of the finished download
		assertEquals(1, LeadApplication.getInstance().getBookRecord("B0001").downloadStatus);

		// Tapping a downloaded book opens the reader instead of starting another download.
		ActivityController<BookReaderActivity> reader = openReader(gridLife, "The Red Hen");
		View page = reader.get().getWindow().getDecorView();
		assertEquals("The Red Hen", text(page, R.id.reader_title));
		assertEquals("1 / 2", text(page, R.id.reader_page));
		// The pixel at (5, 5) tells the two page images apart; the next page must show a different
		// value.
		assertEquals(0xffe0d0b0, spread(page).getPixel(5, 5));
		// the page coach's highlight lies over the page
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.reader_coach)).getChildCount());
		page.findViewById(R.id.reader_next).performClick();
		assertEquals("2 / 2", text(page, R.id.reader_page));
		assertEquals(0xffd0c0a0, spread(page).getPixel(5, 5));
		// The reader is destroyed so the grid can resume and rebind its cells with the progress it
		// saved.
		reader.pause().stop().destroy();

		Loader<?> shown = grid.getSupportLoaderManager().getLoader(0);
		gridLife.resume();
		Host.awaitPage(grid, shown);
		Host.idle(500);
		// Both pages were seen, so the cell's description switches from the download state to the
		// reading progress.
		assertEquals("Read 100%", text(cell(grid, "The Red Hen"), R.id.book_desc));
		reader = openReader(gridLife, "The Red Hen");
		// Reopening starts at the last page read, not at page one.
		assertEquals("2 / 2", text(reader.get().getWindow().getDecorView(), R.id.reader_page));

		// A missing playlist or coach file gives null rather than an exception.
		assertNull(new PlaylistParser(new File(folder, "none.xml").getPath()).loadPlaylist());
		assertNull(new PageCoachParser(new File(folder, "page09.xml").getPath()).loadCoach());
		// files that do not decrypt read as none too
		FileUtils.writeStringToFile(new File(folder, "playlist.xml"), "not a playlist", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "page02.xml"), "not a coach", "UTF-8");
		assertNull(new PlaylistParser(new File(folder, "playlist.xml").getPath()).loadPlaylist());
		assertNull(new PageCoachParser(new File(folder, "page02.xml").getPath()).loadCoach());
	}

	@Test
	public void downloadedBooksAreListedSelectedAndDeletedAfterTheConfirm() throws Exception {
		download(openGrid(), "The Red Hen");
		File folder = new File(NetworkUtils.getDataPath(), "book0001I");
		Activity books = openLocalBooks();
		// a book under 1 MB counts as nothing
		assertEquals(View.VISIBLE, books.findViewById(R.id.local_books_empty).getVisibility());
		assertEquals(View.GONE, books.findViewById(R.id.summary_text).getVisibility());

		// 1536 KB is 1.5 MB and the summary shows "1 MB", so the size is rounded down; this file
		// also lifts the book over the 1 MB bar for listing.
		FileUtils.writeByteArrayToFile(new File(folder, "page03.mp3"), new byte[1536 * 1024]);
		books = openLocalBooks();
		assertTrue(text(books.getWindow().getDecorView(), R.id.summary_text).startsWith("Books use 1 MB, "));
		assertEquals(View.GONE, books.findViewById(R.id.local_books_empty).getVisibility());
		assertEquals("0 selected", text(books.getWindow().getDecorView(), R.id.selection_text));
		// With nothing selected, Delete opens no dialog, so the latest dialog must be the same
		// object as before.
		Dialog before = ShadowDialog.getLatestDialog();
		books.findViewById(R.id.btn_delete).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());

		View selectAll = books.findViewById(R.id.actionbar_right_button);
		// The right action bar button toggles: the first click selects all (one book), the second
		// clears the selection.
		selectAll.performClick();
		Host.idle(0);
		assertEquals("1 selected", text(books.getWindow().getDecorView(), R.id.selection_text));
		selectAll.performClick();
		Host.idle(0);
		assertEquals("0 selected", text(books.getWindow().getDecorView(), R.id.selection_text));
		ListView list = (ListView) books.findViewById(R.id.local_books_list);
		assertEquals("The Red Hen", ((TextView) list.getChildAt(0)).getText().toString());
		// Tapping a row selects that single book.
		list.getChildAt(0).performClick();
		Host.idle(0);
		assertEquals("1 selected", text(books.getWindow().getDecorView(), R.id.selection_text));

		books.findViewById(R.id.btn_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The left button dismisses the confirm and leaves the folder in place; only the right
		// button deletes.
		confirm.findViewById(R.id.custom_dialog_left).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(folder.exists());
		books.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		final Activity screen = books;
		assertTrue(Host.await(() -> screen.findViewById(R.id.local_books_empty).getVisibility() == View.VISIBLE));
		assertFalse(folder.exists());
		// After deletion the book's record state is back to 0.
		assertEquals(0, LeadApplication.getInstance().getBookRecord("B0001").state);
	}

	@Test
	public void aFailedDownloadOrUnpackShowsItsToastAndLeavesTheBookInTheCloud() throws Exception {
		UserBookBrowseActivity grid = openGrid();
		Book book = LeadApplication.getInstance().getBookMap().get("B0001");
		// The real url is kept so the same book can be downloaded for real at the end.
		String url = book.url;
		File folder = new File(NetworkUtils.getDataPath(), "book0001I");
		try (SlowServer server = new SlowServer()) {
			book.url = server.url;
			tap(grid, "The Red Hen");
			Host.idle(500);
			// A 404 with an empty body must end in the download-failed toast with no folder left
			// behind.
			server.answer("404 Not Found", new byte[0], 0).close();
			assertTrue(Host.await(() -> ShadowToast.showedToast("The Red Hen cannot be downloaded.")));
			Host.idle(500);
			assertFalse(folder.exists());
			assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));

			tap(grid, "The Red Hen");
			Host.idle(500);
			// A 200 whose whole 10-byte body is not an archive downloads but fails to unpack, and
			// must still leave no folder and no success toast.
			server.answer("200 OK", "no archive".getBytes(), 10).close();
			assertTrue(Host.await(() -> ShadowToast.showedToast("The Red Hen could not be unpacked.")));
			Host.idle(500);
			assertFalse(folder.exists());
			assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));
			assertFalse(ShadowToast.showedToast("The Red Hen has been downloaded."));
		}
		// With the real url back, the book that failed twice must still download, so neither
		// failure left a state that blocks it.
		book.url = url;
		download(grid, "The Red Hen");
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "The Red Hen")));
	}

	// ---- helpers

	private static UserBookBrowseActivity openGrid() {
		return openGridLife().get();
	}

	/** The grid, with its lifecycle for the tests that leave it and come back. */
	private static ActivityController<UserBookBrowseActivity> openGridLife() {
		// setup() runs create, start and resume, so the grid is live before its first page is
		// awaited.
		ActivityController<UserBookBrowseActivity> gridLife = Robolectric.buildActivity(UserBookBrowseActivity.class,
				new Intent(Host.context(), UserBookBrowseActivity.class)).setup();
		Host.awaitPage(gridLife.get(), null);
		Host.idle(500);
		return gridLife;
	}

	private static void download(Activity grid, String name) {
		tap(grid, name);
		// Blocks until the finished toast for this name, then idles so the cell shows its new
		// mark.
		assertTrue(Host.await(() -> ShadowToast.showedToast(name + " has been downloaded.")));
		Host.idle(500);
	}

	private static ActivityController<BookReaderActivity> openReader(ActivityController<?> grid, String book) {
		tap(grid.get(), book);
		Host.idle(0);
		// The grid is paused before the reader is built from the intent the grid started,
		// following the order a real switch of activities takes.
		grid.pause();
		ActivityController<BookReaderActivity> reader = Robolectric.buildActivity(BookReaderActivity.class,
				shadowOf(grid.get()).getNextStartedActivity()).setup();
		Host.idle(100);
		return reader;
	}

	private static Bitmap spread(View page) {
		// Reads the bitmap behind the reader's page image so tests can sample its pixels.
		return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.reader_spread)).getDrawable()).getBitmap();
	}

	/** The downloaded books screen, from the settings. */
	private static Activity openLocalBooks() throws Exception {
		// The settings screen is started fresh each call, so the books screen always reloads its
		// list and sizes.
		Activity settings = Host.start(new Intent(Host.context(), SettingActivity.class));
		settings.findViewById(R.id.setting_local_books).performClick();
		final Activity books = Host.next(settings);
		// Loading has ended once either the empty view or the summary is visible, whichever state
		// the data calls for.
		assertTrue(Host.await(() -> books.findViewById(R.id.local_books_empty).getVisibility() == View.VISIBLE
				|| books.findViewById(R.id.summary_text).getVisibility() == View.VISIBLE));
		Host.idle(100);
		return books;
	}

	/**
	 * Searches only the children the grid has laid out; returns null when no cell has this name,
	 * and callers then fail on that null.
	 */
	private static View cell(Activity grid, String name) {
		ViewGroup cells = grid.findViewById(R.id.book_list);
		for (int i = 0; i < cells.getChildCount(); i++) {
			if (name.equals(text(cells.getChildAt(i), R.id.book_name))) {
				return cells.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(Activity grid, String name) {
		// The thumbnail takes the tap that starts, pauses, resumes or opens a book.
		cell(grid, name).findViewById(R.id.book_thumbnail).performClick();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int mark(View cell) {
		// The resource id the indicator's drawable was created from, compared with ic_in_cloud or
		// ic_downloaded.
		return shadowOf(((ImageView) cell.findViewById(R.id.downloaded_indicate)).getDrawable()).getCreatedFromResId();
	}

	private static boolean paused(View cell) throws Exception {
		// The pause state has no public getter, so the private paused field of ProgressView is
		// read by reflection.
		java.lang.reflect.Field f = ProgressView.class.getDeclaredField("paused");
		f.setAccessible(true);
		return f.getBoolean(cell.findViewById(R.id.book_dl_progress));
	}

	/** Stands in for a slow network: answers the next request, sending the body as far as the test says. */
	private static class SlowServer extends ServerSocket {
		/**
		 * Field initializers run after the super constructor, so the port is already bound when
		 * this url is built.
		 */
		final String url = "http://127.0.0.1:" + getLocalPort() + "/book.zip";

		SlowServer() throws IOException {
			// Port 0 lets the system pick a free port; the socket listens on loopback only.
			super(0, 5, InetAddress.getLoopbackAddress());
		}

		OutputStream answer(String status, byte[] body, int sent) throws IOException {
			// accept() blocks until a client connects, so answer must be called after the tap that
			// starts the download.
			Socket client = accept();
			InputStream in = client.getInputStream();
			// Counts consecutive bytes matching CR, LF, CR, LF using n % 2 to pick the expected
			// one, and resets to 0 on any other byte, so the loop ends right after the blank line
			// that closes the request headers.
			for (int n = 0; n < 4; n = in.read() == "\r\n".charAt(n % 2) ? n + 1 : 0) {
			}
			OutputStream out = client.getOutputStream();
			// HTTP/1.0 with the full Content-Length means the client keeps waiting while fewer
			// bytes than that have arrived.
			out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body, 0, sent);
			out.flush();
			// The stream is returned open so the caller decides when the rest of the body goes out
			// and when the connection closes.
			return out;
		}
	}

	/**
	 * Collects the titles of the session's growUp entries from the list Host.ask returns for
	 * getGrowUpList.
	 */
	private static List<String> growUps(UserSession session) {
		List<String> titles = new ArrayList<String>();
		for (Object growUp : (List<?>) Host.ask(r -> Host.lead().getGrowUpList(session.sessionId, r))) {
			titles.add(((GrowUp) growUp).title);
		}
		return titles;
	}
}
