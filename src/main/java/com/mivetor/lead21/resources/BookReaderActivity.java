/*
 * Shows a downloaded book's spreads, read from its playlist, one at a time, with the matching page
 * coach's highlights drawn over each spread. The start page comes from the intent and is clamped
 * to the list. The prev and next buttons move through the spreads, and onPause writes the page and
 * percent read back into the book's record.
 */
package com.mivetor.lead21.resources;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a downloaded book's spreads in the order of its playlist, with the page coach's highlights,
 * and keeps the reading progress in the book's record.
 */
public class BookReaderActivity extends BaseActivity {

	static final String PLAYLIST_FILE = "playlist.xml";

	private String bookId;
	private File folder;
	private List<String> spreads = new ArrayList<String>();
	int page;
	private ImageView spreadView;
	private FrameLayout coachLayer;
	private TextView pageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reader);
		Intent intent = getIntent();
		bookId = intent.getStringExtra("book_id");
		// The book's unpacked folder, under the same data path that LeadApplication unpacks
		// downloads into.
		folder = new File(NetworkUtils.getDataPath(), intent.getStringExtra("book_folder_name"));
		((TextView) findViewById(R.id.reader_title)).setText(intent.getStringExtra("book_name"));
		spreadView = (ImageView) findViewById(R.id.reader_spread);
		coachLayer = (FrameLayout) findViewById(R.id.reader_coach);
		pageText = (TextView) findViewById(R.id.reader_page);
		findViewById(R.id.reader_prev).setOnClickListener(this);
		findViewById(R.id.reader_next).setOnClickListener(this);
		PlaylistParser.Playlist playlist = new PlaylistParser(
				new File(folder, PLAYLIST_FILE).getPath()).loadPlaylist();
		// A missing or unreadable playlist leaves the list empty, and showPage then shows the
		// no-pages text.
		if (playlist != null) {
			spreads = playlist.tracks;
		}
		// The saved page is clamped to the list. With 10 spreads and a saved 12, the result is
		// min(12, 9) = 9. With no spreads, min(x, -1) = -1 and max gives 0.
		page = Math.max(0, Math.min(intent.getIntExtra("reading_progress", 0), spreads.size() - 1));
		showPage();
	}

	private void showPage() {
		// The previous page's highlights are always removed, even when the new page has no coach.
		coachLayer.removeAllViews();
		if (spreads.isEmpty()) {
			pageText.setText(R.string.reader_no_pages);
			return;
		}
		String spread = spreads.get(page);
		spreadView.setImageBitmap(BitmapFactory.decodeFile(new File(folder, spread).getPath()));
		pageText.setText(getString(R.string.reader_page, page + 1, spreads.size()));
		int dot = spread.lastIndexOf('.');
		// The coach file has the spread's name with its extension replaced, so p01.jpg becomes
		// p01.xml. A name with no dot, or only a leading dot, gets .xml appended whole.
		String coachFile = (dot > 0 ? spread.substring(0, dot) : spread) + ".xml";
		final BookPageCoach coach = new PageCoachParser(new File(folder, coachFile).getPath()).loadCoach();
		// The posted runnable draws only if the page has not changed, so a quick page turn never
		// gets the old page's highlights.
		final int shownPage = page;
		if (coach != null) {
			// Coach positions and sizes are fractions of the page, laid out once its size is known.
			coachLayer.post(new Runnable() {
				@Override
				public void run() {
					if (shownPage == page) {
						showCoach(coach);
					}
				}
			});
		}
	}

	private void showCoach(BookPageCoach coach) {
		// Read inside the posted runnable, after layout has given the layer its size.
		int width = coachLayer.getWidth();
		int height = coachLayer.getHeight();
		for (BaseAnimation item : coach.items) {
			// Only highlights are drawn; other coach items are skipped.
			if (item instanceof HighlightItem) {
				HighlightItem highlight = (HighlightItem) item;
				View box = new View(this);
				box.setBackgroundResource(R.drawable.reader_highlight);
				// Sizes scale with the layer: a width of 0.25 on an 800 px layer gives a 200 px
				// box.
				box.setLayoutParams(new FrameLayout.LayoutParams((int) (highlight.width * width),
						(int) (highlight.height * height)));
				box.setX(highlight.x * width);
				box.setY(highlight.y * height);
				box.setRotation(highlight.rotation);
				coachLayer.addView(box);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The prev and next buttons do nothing at the first and last spread; their clicks then
		// fall through to the base handler.
		if (v.getId() == R.id.reader_prev && page > 0) {
			page--;
			showPage();
		} else if (v.getId() == R.id.reader_next && page < spreads.size() - 1) {
			page++;
			showPage();
		} else {
			super.onClick(v);
		}
	}

	/**
	 * The record keeps the page to resume at and the percent read that the grid shows.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The record is fetched fresh, so its state is worked out again before it is saved.
		BookRecord record = LeadApplication.getInstance().getBookRecord(bookId);
		if (record != null && !spreads.isEmpty()) {
			record.readingProgress = page;
			// The percent counts the current page as read: page index 4 of 10 spreads gives 5 *
			// 100 / 10 = 50, and the last page gives 100.
			record.progress = (page + 1) * 100 / spreads.size();
			AccountDatabase.getInstance(this).saveBookRecord(record);
		}
	}
}
