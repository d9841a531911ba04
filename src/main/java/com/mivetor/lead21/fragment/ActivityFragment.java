package com.mivetor.lead21.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivetor.lead21.resources.ActivityDetailActivity;
import com.mivetor.lead21.resources.LeadApplication;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.util.ActivityStore;
import com.mivetor.lead21.util.NetworkUtils;

import java.util.List;

import twitter4j.ActivityInfo;
import twitter4j.AsyncLead;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's activity tab: the server's activities, kept in ActivityStore where the grid, the
 * exam and the detail page read them. A tap opens the activity's detail page.
 */
public class ActivityFragment extends Fragment implements AdapterView.OnItemClickListener {

	private UserSession userSession;
	private final AsyncLead asyncLead;
	private final Handler handler = new Handler();
	private ArrayAdapter<String> adapter;

	public ActivityFragment(UserSession userSession, AsyncLead asyncLead) {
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
		listView.setOnItemClickListener(this);
		// A tab built while signed out takes the session that exists when its view is rebuilt.
		if (userSession == null) {
			userSession = LeadApplication.getInstance().getUserSession();
		}
		// The detail page asks for the page list and tickets with the session, so the list is
		// shown only while signed in.
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId)) {
			if (ActivityStore.activities.size() <= 0) {
				ActivityStore.load(getActivity());
			}
			showActivities();
			if (NetworkUtils.isConnected(getActivity())) {
				asyncLead.activityGetPageList(userSession.sessionId, "", 1, 20L, new TwitterAdapter() {

					@Override
					public void activityGetPageList(final List<ActivityInfo> activities) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (getActivity() != null && activities != null) {
									ActivityStore.save(getActivity(), activities);
								}
								showActivities();
							}
						});
					}
				});
			}
		}
		return view;
	}

	private void showActivities() {
		adapter.clear();
		for (ActivityInfo activityInfo : ActivityStore.activities) {
			adapter.add(activityInfo.name);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
		intent.putExtra(ActivityDetailActivity.EXTRA_POSITION, position);
		intent.putExtra(ActivityDetailActivity.EXTRA_ACTIVITY, ActivityStore.activities.get(position));
		startActivity(intent);
	}
}
