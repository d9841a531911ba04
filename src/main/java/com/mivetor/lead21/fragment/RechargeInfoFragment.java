/*
 * Shows the recharge records stored in the recharge_record table through a CursorLoader sorted
 * newest first, binding each row to its amount, balance and time views. After the loader starts,
 * refresh asks the server for the records when online. The callback writes the records into the
 * table and never touches the view. The fetch is given the application context, so the callback
 * holds no reference to the screen.
 */
package com.mivetor.lead21.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.NetworkUtils;

import java.text.DecimalFormat;
import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.RechargeRecord;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The recharge records, shown from the recharge_record table; refresh() fetches them from the
 * server into that table.
 */
public class RechargeInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * FROM and TO pair by index: affect_count goes to record_amount, golden_balance to
	 * record_balance and create_time to record_time.
	 */
	private static final String[] FROM = { "affect_count", "golden_balance", "create_time" };
	private static final int[] TO = { R.id.record_amount, R.id.record_balance, R.id.record_time };

	private final UserSession session;
	private final AsyncLead asyncLead;
	/**
	 * Set only in onCreateView; until then refresh does nothing.
	 */
	private Context context;
	private SimpleCursorAdapter adapter;

	public RechargeInfoFragment(UserSession session, AsyncLead asyncLead) {
		this.session = session;
		this.asyncLead = asyncLead;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.fragment_recharge_info, container, false);
		ListView listView = (ListView) view.findViewById(R.id.record_list);
		listView.setEmptyView(view.findViewById(R.id.record_empty));
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.recharge_record_item, null, FROM, TO, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Columns are compared by index, so only the create_time and affect_count views
				// are formatted here. golden_balance reaches the false return below and is bound
				// as plain text by the adapter.
				if (column == cursor.getColumnIndex("create_time")) {
					((TextView) view).setText(DateFormat.format("yyyy-MM-dd kk:mm", cursor.getLong(column)));
					return true;
				}
				// The amount is printed with at most two decimals and no trailing zeros: 12.5
				// gives "12.5", 10.0 gives "10" and 3.456 gives "3.46".
				if (column == cursor.getColumnIndex("affect_count")) {
					((TextView) view).setText(view.getContext().getString(R.string.recharge_record_amount,
							new DecimalFormat("0.##").format(cursor.getDouble(column))));
					return true;
				}
				return false;
			}
		});
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader is started before refresh, so stored rows show at once and fetched rows
		// arrive later through the table.
		getLoaderManager().initLoader(0, null, this);
		refresh();
	}

	public void refresh() {
		if (session != null && context != null && NetworkUtils.isNetworkAvailable(context)) {
			// A null session, a missing context or no network skips the fetch, and the list keeps
			// showing what is stored.
			asyncLead.getRechargeRecords(session.sessionId, 0L, "20", new RecordListCallback(context));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id must be in the projection because CursorAdapter takes its row ids from it.
		String[] projection = { "_id", "affect_count", "golden_balance", "create_time" };
		return new CursorLoader(getActivity(), Lead21Provider.RECHARGE_RECORD_URI, projection, null, null,
				"create_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns its cursors; swapCursor hands back the old one without closing it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/** Stores the fetched records; the table's change reloads the list. */
	private static class RecordListCallback extends TwitterAdapter {
		private final Context context;

		RecordListCallback(Context context) {
			this.context = context;
		}

		@Override
		public void getRechargeRecords(List<RechargeRecord> records) {
			AccountDatabase.getInstance(context).saveRechargeRecords(records);
		}
	}
}
