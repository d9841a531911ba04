/*
 * Builds an accumulating, newest-first list of growth records in growUps, first from the stored
 * table and then from the server. Only records whose id GrowUp.set accepts as new are added. Every
 * show re-sorts the whole list by createTime and rebuilds all adapter rows from it.
 */
package com.mivetor.lead21.fragment;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import twitter4j.AsyncLead;
import twitter4j.GrowUp;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's growth tab: the experience gains, first as stored in the grow_up table, then as
 * the server lists them. GrowUp.set holds the ids already listed, so a gain shows once until the
 * profile closes.
 */
public class GrowFragment extends ProfileListFragment {

	/**
	 * Records from earlier loads stay here, so the adapter is rebuilt from this list and not from
	 * the list just received.
	 */
	private final List<GrowUp> growUps = new ArrayList<GrowUp>();

	public GrowFragment(UserSession userSession, AsyncLead asyncLead) {
		super(userSession, asyncLead);
	}

	@Override
	void load(final AccountDatabase database, boolean online) {
		showGrowUps(database.queryGrowUpList());
		if (online) {
			asyncLead.getGrowUpList(userSession.sessionId, new TwitterAdapter() {

				@Override
				public void getGrowUpList(final List<GrowUp> list) {
					database.saveGrowUpList(list);
					handler.post(new Runnable() {

						@Override
						public void run() {
							showGrowUps(list);
						}
					});
				}
			});
		}
	}

	private void showGrowUps(List<GrowUp> list) {
		if (list != null) {
			for (GrowUp growUp : list) {
				// Because the set is a static member of GrowUp, a record whose id is already there
				// is skipped even if this fragment never listed it.
				if (GrowUp.set.add(growUp.id)) {
					growUps.add(growUp);
				}
			}
		}
		// newest first
		Collections.sort(growUps, new Comparator<GrowUp>() {

			@Override
			public int compare(GrowUp lhs, GrowUp rhs) {
				// Putting rhs before lhs gives descending order: createTime values 200 and 100
				// list the 200 record first.
				return Long.compare(rhs.createTime, lhs.createTime);
			}
		});
		adapter.clear();
		if (getActivity() != null) {
			for (GrowUp growUp : growUps) {
				// An empty or null title falls back to the name. The cast drops the fraction, so
				// an affectCount of 12.7 shows as "12" and -3.5 as "-3".
				adapter.add(getString(R.string.profile_grow_item,
						TextUtils.isEmpty(growUp.title) ? growUp.name : growUp.title,
						String.valueOf((long) growUp.affectCount),
						DateFormat.format("yyyy-MM-dd", growUp.createTime)));
			}
		}
	}
}
