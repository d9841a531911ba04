package com.mivetor.lead21.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.NetworkUtils;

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
public class GrowFragment extends Fragment {

	private UserSession userSession;
	private final AsyncLead asyncLead;
	private final Handler handler = new Handler();
	private final List<GrowUp> growUps = new ArrayList<GrowUp>();
	private ArrayAdapter<String> adapter;

	public GrowFragment(UserSession userSession, AsyncLead asyncLead) {
		this.userSession = userSession;
		this.asyncLead = asyncLead;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.profile_list);
		listView.setEmptyView(view.findViewById(R.id.profile_empty));
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// A tab built while signed out takes the session that exists when its view is rebuilt.
		if (userSession == null) {
			userSession = LeadApplication.getInstance().getUserSession();
		}
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId)) {
			final AccountDatabase database = AccountDatabase.getInstance(getActivity());
			showGrowUps(database.queryGrowUpList());
			if (NetworkUtils.isConnected(getActivity())) {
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
		return view;
	}

	private void showGrowUps(List<GrowUp> list) {
		if (list != null) {
			for (GrowUp growUp : list) {
				if (GrowUp.set.add(growUp.id)) {
					growUps.add(growUp);
				}
			}
		}
		// newest first
		Collections.sort(growUps, new Comparator<GrowUp>() {

			@Override
			public int compare(GrowUp lhs, GrowUp rhs) {
				return Long.compare(rhs.createTime, lhs.createTime);
			}
		});
		adapter.clear();
		if (getActivity() != null) {
			for (GrowUp growUp : growUps) {
				adapter.add(getString(R.string.profile_grow_item,
						TextUtils.isEmpty(growUp.title) ? growUp.name : growUp.title,
						String.valueOf((long) growUp.affectCount),
						DateFormat.format("yyyy-MM-dd", growUp.createTime)));
			}
		}
	}
}
