/*
 * Builds each profile tab's list view with an empty-state view and a plain string ArrayAdapter,
 * then calls the subclass's load with the shared database and the current network state. load runs
 * once per view creation, and only when there is a session with a non-empty session id. Subclasses
 * post server replies through handler and refill adapter themselves.
 */
package com.mivetor.lead21.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.NetworkUtils;

import twitter4j.AsyncLead;
import twitter4j.UserSession;

/**
 * Base of the profile's tab lists: one line a row, filled only while signed in, first from what
 * is stored, then from the server when the network is up.
 */
abstract class ProfileListFragment extends Fragment {

	UserSession userSession;
	final AsyncLead asyncLead;
	/**
	 * Created with the Looper of the thread that builds the fragment, so posted work runs on that
	 * thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Recreated in every onCreateView, so rows from an older view are never carried over.
	 */
	ArrayAdapter<String> adapter;
	ListView listView;

	ProfileListFragment(UserSession userSession, AsyncLead asyncLead) {
		this.userSession = userSession;
		this.asyncLead = asyncLead;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
		listView = (ListView) view.findViewById(R.id.profile_list);
		listView.setEmptyView(view.findViewById(R.id.profile_empty));
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		// A tab built while signed out takes the session that exists when its view is rebuilt.
		if (userSession == null) {
			userSession = LeadApplication.getInstance().getUserSession();
		}
		// A session whose id is null or empty skips loading, and the empty view shows.
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId)) {
			load(AccountDatabase.getInstance(getActivity()), NetworkUtils.isNetworkAvailable(getActivity()));
		}
		return view;
	}

	/** Shows the stored rows, then asks the server for the list when online. */
	abstract void load(AccountDatabase database, boolean online);
}
