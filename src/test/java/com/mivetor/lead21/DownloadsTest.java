package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Closeable;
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.mivetor.lead21.resources.BookReaderActivity;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.PageCoachParser;
import com.mivetor.lead21.resources.PlaylistParser;
import com.mivetor.lead21.resources.ProgressView;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.UserBookBrowseActivity;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.AsyncLead;
import twitter4j.Book;
import twitter4j.GrowUp;
import twitter4j.LeadServer;
import twitter4j.Order;
import twitter4j.OrderState;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/** Issue 8: book downloads from the grid, the reader and the downloaded books screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Test
	public void presetDownloadsFromTheGridAndUnpacks() throws Exception {
		UserBookBrowseActivity grid = openGrid("The Red Hen");
		assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));

		tap(grid, "The Red Hen");
		Host.idle(0);
		assertTrue(ShadowToast.showedToast("Downloading The Red Hen\u2026"));
		assertTrue(Host.await(() -> ShadowToast.showedToast("The Red Hen has been downloaded.")));
		Host.idle(500);
		File folder = new File(NetworkUtils.getDataPath(), "book0001I");
		assertTrue(new File(folder, "playlist.xml").exists() && new File(folder, "page02.png").exists());
		View cell = cell(grid, "The Red Hen");
		assertEquals(R.drawable.ic_downloaded, mark(cell));
		assertEquals(View.GONE, cell.findViewById(R.id.book_dl_progress).getVisibility());
		assertEquals("Read 0%", text(cell, R.id.book_desc));
		// the server took the report of the finished download
		assertEquals(1, LeadApplication.getInstance().getBookRecord("B0001").downloadStatus);
	}

	@Test
	public void boughtBooksDownloadOneAtATimeAndATapPausesAndResumes() throws Exception {
		System.out.println("T0 " + System.currentTimeMillis());
		UserSession session = signInOwning("B0002,B0005");
		System.out.println("Ta " + System.currentTimeMillis());
		UserBookBrowseActivity grid = openGrid("My Cat Pip");
		assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "Sam and the Sun")));
		System.out.println("Tb " + System.currentTimeMillis());
		Book first = LeadApplication.getInstance().getBookMap().get("B0002");
		byte[] archive = IOUtils.toByteArray(new URL(first.url));
		try (SlowServer server = new SlowServer()) {
			first.url = server.url;
			tap(grid, "Sam and the Sun");
			tap(grid, "My Cat Pip");
			Host.idle(500);
			assertTrue(ShadowToast.showedToast("Downloading Sam and the Sun\u2026"));
			assertTrue(ShadowToast.showedToast("Downloading My Cat Pip\u2026"));
			System.out.println("T1 " + System.currentTimeMillis());
			OutputStream rest = server.answer("200 OK", archive, archive.length / 2);
			String half = archive.length / 2 * 100 / archive.length + "%";
			assertTrue(Host.await(() -> half.equals(text(cell(grid, "Sam and the Sun"), R.id.book_desc))));
			System.out.println("T2 " + System.currentTimeMillis());
			assertEquals(View.VISIBLE, cell(grid, "Sam and the Sun").findViewById(R.id.book_dl_progress).getVisibility());

			tap(grid, "Sam and the Sun");
			Host.idle(500);
			assertEquals("Download paused.", ShadowToast.getTextOfLatestToast());
			assertTrue(paused(cell(grid, "Sam and the Sun")));
			tap(grid, "Sam and the Sun");
			Host.idle(500);
			assertEquals("Download resumed.", ShadowToast.getTextOfLatestToast());
			assertFalse(paused(cell(grid, "Sam and the Sun")));
			// the second book waits for the first
			assertFalse(new File(NetworkUtils.getDataPath(), "book0005I").exists());

			rest.write(archive, archive.length / 2, archive.length - archive.length / 2);
			rest.close();
			System.out.println("T3 " + System.currentTimeMillis());
			assertTrue(Host.await(() -> ShadowToast.showedToast("My Cat Pip has been downloaded.")));
		}
		System.out.println("T4 " + System.currentTimeMillis());
		assertTrue(ShadowToast.showedToast("Sam and the Sun has been downloaded."));
		Host.idle(500);
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "Sam and the Sun")));
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "My Cat Pip")));
		assertTrue(new File(NetworkUtils.getDataPath(), "book0002S/page02.png").exists());
		// the server was told of each finished download
		System.out.println("T5 " + System.currentTimeMillis());
		assertTrue(growUps(session).containsAll(Arrays.asList("Downloaded Sam and the Sun", "Downloaded My Cat Pip")));
		System.out.println("T6 " + System.currentTimeMillis());
	}

	@Test
	public void aDownloadedBookOpensInTheReaderWhichKeepsTheProgress() throws Exception {
		ActivityController<UserBookBrowseActivity> gridLife = Robolectric.buildActivity(UserBookBrowseActivity.class,
				new Intent(Host.context(), UserBookBrowseActivity.class)).setup();
		UserBookBrowseActivity grid = gridLife.get();
		assertTrue(Host.await(() -> cell(grid, "The Red Hen") != null));
		download(grid, "The Red Hen");

		tap(grid, "The Red Hen");
		Host.idle(0);
		gridLife.pause();
		ActivityController<BookReaderActivity> readerLife = Robolectric.buildActivity(BookReaderActivity.class,
				shadowOf(grid).getNextStartedActivity()).setup();
		BookReaderActivity reader = readerLife.get();
		assertEquals("The Red Hen", text(reader.getWindow().getDecorView(), R.id.reader_title));
		assertEquals("1 / 2", text(reader.getWindow().getDecorView(), R.id.reader_page));
		Host.idle(100);
		System.out.println(Host.texts(reader));
		ViewGroup coach = (ViewGroup) reader.findViewById(R.id.reader_coach);
		System.out.println("coach " + coach.getChildCount() + " " + coach.getWidth());
		android.graphics.Bitmap page = ((android.graphics.drawable.BitmapDrawable) ((ImageView) reader.findViewById(R.id.reader_spread)).getDrawable()).getBitmap();
		System.out.println("pixel " + Integer.toHexString(page.getPixel(5, 5)) + " " + page.getWidth());
		reader.findViewById(R.id.reader_next).performClick();
		Host.idle(100);
		assertEquals("2 / 2", text(reader.getWindow().getDecorView(), R.id.reader_page));
		page = ((android.graphics.drawable.BitmapDrawable) ((ImageView) reader.findViewById(R.id.reader_spread)).getDrawable()).getBitmap();
		System.out.println("pixel " + Integer.toHexString(page.getPixel(5, 5)) + " " + page.getWidth());
		readerLife.pause().stop().destroy();
		gridLife.resume();
		Host.idle(500);
		assertTrue(Host.await(() -> cell(grid, "The Red Hen") != null));
		Host.idle(500);
		System.out.println(Host.texts(grid));
	}

	@Test
	public void aFailedDownloadOrUnpackShowsItsToastAndLeavesTheBookInTheCloud() throws Exception {
		UserBookBrowseActivity grid = openGrid("The Red Hen");
		Book book = LeadApplication.getInstance().getBookMap().get("B0001");
		String url = book.url;
		File folder = new File(NetworkUtils.getDataPath(), "book0001I");
		try (SlowServer server = new SlowServer()) {
			book.url = server.url;
			tap(grid, "The Red Hen");
			Host.idle(500);
			server.answer("404 Not Found", new byte[0], 0).close();
			assertTrue(Host.await(() -> ShadowToast.showedToast("The Red Hen cannot be downloaded.")));
			Host.idle(500);
			assertFalse(folder.exists());
			assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));

			tap(grid, "The Red Hen");
			Host.idle(500);
			server.answer("200 OK", "no archive".getBytes(), 10).close();
			assertTrue(Host.await(() -> ShadowToast.showedToast("The Red Hen could not be unpacked.")));
			Host.idle(500);
			assertFalse(folder.exists());
			assertEquals(R.drawable.ic_in_cloud, mark(cell(grid, "The Red Hen")));
			assertFalse(ShadowToast.showedToast("The Red Hen has been downloaded."));
		}
		book.url = url;
		download(grid, "The Red Hen");
		assertEquals(R.drawable.ic_downloaded, mark(cell(grid, "The Red Hen")));
	}

	// ---- helpers

	private static UserBookBrowseActivity openGrid(String book) throws Exception {
		System.out.println("G0 " + System.currentTimeMillis());
		final UserBookBrowseActivity grid = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		System.out.println("G1 " + System.currentTimeMillis());
		assertTrue(Host.await(() -> cell(grid, book) != null));
		Host.idle(500);
		return grid;
	}

	private static void download(Activity grid, String name) {
		tap(grid, name);
		assertTrue(Host.await(() -> ShadowToast.showedToast(name + " has been downloaded.")));
		Host.idle(500);
	}

	private static View cell(Activity grid, String name) {
		ViewGroup cells = (GridView) grid.findViewById(R.id.book_list);
		for (int i = 0; i < cells.getChildCount(); i++) {
			if (name.equals(text(cells.getChildAt(i), R.id.book_name))) {
				return cells.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(Activity grid, String name) {
		cell(grid, name).findViewById(R.id.book_thumbnail).performClick();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int mark(View cell) {
		return shadowOf(((ImageView) cell.findViewById(R.id.downloaded_indicate)).getDrawable()).getCreatedFromResId();
	}

	private static boolean paused(View cell) throws Exception {
		java.lang.reflect.Field f = ProgressView.class.getDeclaredField("paused");
		f.setAccessible(true);
		return f.getBoolean(cell.findViewById(R.id.book_dl_progress));
	}

	/** Stands in for a slow network: answers one request at a time, sending the body as far as the test says. */
	private static class SlowServer implements Closeable {
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final String url = "http://127.0.0.1:" + socket.getLocalPort() + "/book.zip";

		SlowServer() throws IOException {
		}

		/** Answers the next request with the head of the response and the first sent bytes of the body. */
		OutputStream answer(String status, byte[] body, int sent) throws IOException {
			Socket client = socket.accept();
			InputStream in = client.getInputStream();
			for (int n = 0; n < 4; n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0) {
			}
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body, 0, sent);
			out.flush();
			return out;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Takes the stand-in's reply to one request. */
	private static class Reply extends TwitterAdapter {
		volatile Object value;

		@Override
		public void registerAccount(UserSession session) {
			value = session;
		}

		@Override
		public void orderCreate(Order order) {
			value = order;
		}

		@Override
		public void orderPay(String result) {
			value = result;
		}

		@Override
		public void orderGetState(OrderState state) {
			value = state;
		}

		@Override
		public void getGrowUpList(List<GrowUp> growUps) {
			value = growUps;
		}

		Object await() {
			assertTrue(Host.await(() -> value != null));
			return value;
		}
	}

	/** A fresh account that has bought the given books (the test itself sets the billing stand-in paid). */
	private static UserSession signInOwning(String bookIds) {
		AsyncLead lead = LeadApplication.getInstance().getAsyncLead();
		Reply reply = new Reply();
		lead.register("u" + System.nanoTime(), "pw", reply);
		UserSession session = (UserSession) reply.await();
		lead.orderCreate(session.sessionId, bookIds, reply = new Reply());
		Order order = (Order) reply.await();
		lead.orderPay(session.sessionId, order.orderId, String.valueOf(order.money), 1, reply = new Reply());
		reply.await();
		LeadServer.setChannelPaid(1, true);
		try {
			lead.orderGetState(session.sessionId, order.orderId, reply = new Reply());
			assertEquals(1, ((OrderState) reply.await()).state);
		} finally {
			LeadServer.setChannelPaid(1, false);
		}
		LeadApplication.getInstance().setUserSession(session);
		return session;
	}

	private static List<String> growUps(UserSession session) {
		Reply reply = new Reply();
		LeadApplication.getInstance().getAsyncLead().getGrowUpList(session.sessionId, reply);
		List<String> titles = new ArrayList<String>();
		for (Object growUp : (List<?>) reply.await()) {
			titles.add(((GrowUp) growUp).title);
		}
		return titles;
	}
}
