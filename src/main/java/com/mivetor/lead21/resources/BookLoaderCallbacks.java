package com.mivetor.lead21.resources;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;

import java.util.HashMap;

import twitter4j.Book;

/**
 * Loads the current user's books for the current page and pads the cursor with marker rows.
 */
class BookLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    final UserBookBrowseActivity activity;

    BookLoaderCallbacks(UserBookBrowseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        applyCursor(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = Lead21Provider.BOOK_URI;
        // grade and unit are numbers put straight into the selection text; no selection args
        // are used.
        String selection = AccountDatabase.BookColumns.GRADE + "="
                + activity.grade + " and "
                + AccountDatabase.BookColumns.UNIT + "="
                + activity.unit;
        CursorLoader loader = new CursorLoader(
                activity, uri,
                AccountDatabase.PROJECTION,
                selection,
                null,
                AccountDatabase.BookColumns.SORT_ORDER);
        return loader;
    }

    public void applyCursor(Loader<Cursor> loader, Cursor data) {
        MatrixCursor cursor = null;
        if (data != null) {
            try {
                // The subject comes from the first row; finally rewinds to -1 even if reading
                // throws, so later reads start from the first row.
                if (data.moveToFirst()) {
                    activity.subject = data
                            .getString(data
                                    .getColumnIndexOrThrow(AccountDatabase.BookColumns.PAGE_TITLE));
                }
            } finally {
                data.moveToPosition(-1);
            }
            String[] columnNames = data.getColumnNames();
            cursor = new MatrixCursor(columnNames);
            activity.appendSortedRows(cursor, data);
            // fill the last row up to four entries, then append three placeholder rows
            int padding = (4 - data
                    .getCount() % 4)
                    % 4;
            // 6 rows give (4 - 6 % 4) % 4 = 2 padding rows; 8 rows give 0, not 4, because of the
            // outer % 4.
            for (int i = 0; i < padding; i++) {
                Object[] entry = new Object[columnNames.length];
                // Column 0 marks the filler rows: Long.MAX_VALUE for padding and Long.MIN_VALUE
                // for the three trailing rows. All other columns stay null.
                entry[0] = Long.MAX_VALUE;
                cursor.addRow(entry);
            }
            for (int i = 0; i < 3; i++) {
                Object[] entry = new Object[columnNames.length];
                entry[0] = Long.MIN_VALUE;
                cursor.addRow(entry);
            }
            cursor.moveToPosition(-1);
        }
        // With null data the adapter gets a null cursor.
        activity.bookAdapter.changeCursor(cursor);
        if (activity.bookById.size() > 0) {
            activity.bookById.clear();
        }
        HashMap<Long, Book> resultMap = activity.database
                .toBookMap(data);
        if (resultMap == null || resultMap.size() <= 0) {
            // An empty result shows the empty view, except for grade 0, unit 1.
            if (activity.grade != 0
                    || activity.unit != 1) {
                activity.emptyInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            activity.emptyInfoView.setVisibility(View.GONE);
            activity.bookById.putAll(resultMap);
            // Cleared only after its entries are copied into bookById.
            resultMap.clear();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        activity.bookAdapter.changeCursor(null);
    }

}
