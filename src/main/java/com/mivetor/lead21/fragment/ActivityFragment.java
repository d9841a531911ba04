/*
 * Lists activity names in the profile tab from ActivityStore's shared list, which it fills from
 * storage when empty and refreshes from the server when online. Rows are added in the store's
 * order, so a tapped row's position is also the index of its ActivityInfo. That ActivityInfo and
 * the position are both passed to ActivityDetailActivity.
 */
package com.mivetor.lead21.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.resources.ActivityDetailActivity;
import com.mivetor.lead21.util.ActivityStore;

import java.util.List;

import twitter4j.ActivityInfo;
import twitter4j.AsyncLead;
import twitter4j.TwitterAdapter;
import twitter4j.UserSession;

/**
 * The profile's activity tab: the server's activities, kept in ActivityStore where the grid, the
 * exam and the detail page read them. A tap opens the activity's detail page.
 */
public class ActivityFragment extends ProfileListFragment implements AdapterView.OnItemClickListener {

	public ActivityFragment(UserSession userSession, AsyncLead asyncLead) {
		super(userSession, asyncLead);
	}

	/**
	 * The detail page asks for the page list and tickets with the session, so the list is shown
	 * only while signed in.
	 */
	@Override
	void load(AccountDatabase database, boolean online) {
		listView.setOnItemClickListener(this);
		// Only an empty store is read from storage, so a list already in memory from another
		// screen is shown as it is.
		if (ActivityStore.activities.size() <= 0) {
			ActivityStore.load(getActivity());
		}
		showActivities();
		if (online) {
			// Asks for page 1 with a size of 20. Whatever thread the reply comes on, the store and
			// the adapter are touched only inside the Runnable posted to the handler.
			asyncLead.activityGetPageList(userSession.sessionId, "", 1, 20L, new TwitterAdapter() {

				@Override
				public void activityGetPageList(final List<ActivityInfo> activities) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// A detached fragment has no Context to save with, and a null reply
							// keeps the stored list. Either way the current store is shown again.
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
		// Reads from the store at click time; the index matches the tapped row only while the
		// store is unchanged since showActivities last ran.
		intent.putExtra(ActivityDetailActivity.EXTRA_ACTIVITY, ActivityStore.activities.get(position));
		startActivity(intent);
	}
}
