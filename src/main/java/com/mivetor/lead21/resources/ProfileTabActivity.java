/*
 * Shows the signed-in user's profile screen: a header with avatar and display name, a coin
 * balance, and a four-tab pager of fragments. The user record reaches refreshUserInfo along three
 * paths: a CursorLoader over the account provider filtered by uid, ProfileHandler on a true
 * MSG_USER_INFO result, and the session returned from the edit-profile screen. The coin balance is
 * first read from the local wealth table by WealthLoadTask, can be redrawn by ProfileHandler on
 * MSG_COIN_COUNT, and is overwritten by the count the wealth screen returns. On creation, and
 * again on each resume while no valid session was found, the pager is rebuilt, the profile and
 * wealth list are requested from the server, and locally stored exam results are uploaded in the
 * background.
 */
package com.mivetor.lead21.resources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mivetor.lead21.events.NicknameEvents;
import com.mivetor.lead21.fragment.ActivityFragment;
import com.mivetor.lead21.fragment.BuyFragment;
import com.mivetor.lead21.fragment.ExperienceFragment;
import com.mivetor.lead21.fragment.GrowFragment;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.indicator.TabPageIndicator;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.HeaderPhotoDisplayer;

import java.util.List;

import twitter4j.GrowUp;
import twitter4j.UserSession;
import twitter4j.Wealth;

/**
 * Views are bound in findViews and image options are built in initDisplayOptions.
 * Keep those two first in onCreate: setClickListeners calls refreshUserInfo, which needs both, and
 * viewPager must be bound before the adapter is set.
 */
@SuppressLint("NewApi")
public class ProfileTabActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, NicknameEvents.ProfileListener
{
	private static final String TAG = ProfileTabActivity.class.getSimpleName();

	/**
	 * Message codes switched on by ProfileHandler: MSG_USER_INFO redraws the header and
	 * MSG_COIN_COUNT redraws the balance, each only when the message's RESULT flag is true.
	 */
	static final int MSG_USER_INFO = 1;
	static final int MSG_COIN_COUNT = 2;

	/**
	 * Request codes matched in onActivityResult, each selecting how the returned Intent is read.
	 */
	private static final int REQUEST_SETTINGS = 1;
	static final int REQUEST_EDIT_PROFILE = 2;
	static final int REQUEST_WEALTH = 3;

	/**
	 * Passed as the list-type argument of getWealthList; nothing shown here changes it from 1.
	 */
	private int listType = 1;

	UserSession userSession;
	Button goExamButton;
	Handler handler;
	/**
	 * Balance shown by showGoldenCount; written by updateGoldenCount and by the REQUEST_WEALTH
	 * result.
	 */
	private long goldenCount;
	/**
	 * True only when the session has a non-empty sessionId; while false, onResume rebuilds the
	 * screen on every resume.
	 */
	private boolean loggedIn;
	private int retryCount;

	private View headerContainer;
	private View coinContainer;
	private ImageView headerPhoto;
	private TextView userNameView;
	private TextView userBornView;
	private TextView coinView;
	private ViewPager viewPager;

	/**
	 * Cached so getItem returns the same instance for a position; each stays null until its tab is
	 * first requested.
	 */
	private GrowFragment growFragment;
	private ExperienceFragment experienceFragment;
	private BuyFragment buyFragment;
	private ActivityFragment activityFragment;

	private DisplayImageOptions displayOptions;

	/**
	 * Kept so onDestroy can cancel it if it is still running.
	 */
	private WealthLoadTask wealthTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		handler = new ProfileHandler();
		userSession = LeadApplication.getInstance().getUserSession();
		findViews();
		initDisplayOptions();
		setClickListeners();
		setActionBarTitle(R.string.personal_profile);
		setRightVisible(true);
		setRightImage(R.drawable.actionbar_btn_setting);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// With four pages a limit of 4 keeps every tab alive, since no page is ever more than 3
		// away from the current one.
		viewPager.setOffscreenPageLimit(4);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		// Shows the balance from the local wealth table before any network reply arrives.
		wealthTask = new WealthLoadTask();
		wealthTask.execute();
		// Must follow the session assignment above, because onCreateLoader filters by
		// userSession.uid and returns null when there is no session.
		getSupportLoaderManager().initLoader(0, null, this);
		// The registry is keyed by this.toString(), and onDestroy unregisters with the same key.
		NicknameEvents.register(this.toString(), this);
		loggedIn = userSession != null && !TextUtils.isEmpty(userSession.sessionId);
		// Each of these three calls sends nothing without a session; refreshUserProfile also shows
		// an error toast when the network is down.
		refreshUserProfile();
		loadWealthList();
		startExamUpload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Picks up a session created elsewhere after this screen first opened: the adapter and
		// indicator are rebuilt and the session is re-read from the application before the same
		// three loads run again.
		if (!loggedIn)
		{
			TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(adapter);
			viewPager.setOffscreenPageLimit(4);
			TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			userSession = LeadApplication.getInstance().getUserSession();
			loggedIn = userSession != null && !TextUtils.isEmpty(userSession.sessionId);
			refreshUserProfile();
			loadWealthList();
			startExamUpload();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NicknameEvents.unregister(this.toString());
		// Only a task still in RUNNING state is cancelled; a finished or pending one is left
		// alone.
		if (wealthTask != null && wealthTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			wealthTask.cancel(true);
		}
		GrowUp.clearSet();
	}

	@Override
	protected void onRightClick()
	{
		// A RESULT_OK from settings closes this screen; see onActivityResult.
		Intent intent = new Intent(ProfileTabActivity.this, SettingActivity.class);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	private void initDisplayOptions()
	{
		// Transparent placeholders for loading, empty URI and failure leave the header blank until
		// the photo loads; images are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent).showImageForEmptyUri(R.drawable.transparent).showImageOnFail(R.drawable.transparent).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new HeaderPhotoDisplayer()).build();
	}

	private void findViews()
	{
		headerContainer = findViewById(R.id.header_view_container);
		headerPhoto = (ImageView) findViewById(R.id.header_photo);
		userNameView = (TextView) findViewById(R.id.user_name);
		userBornView = (TextView) findViewById(R.id.user_born);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		coinContainer = findViewById(R.id.coin_container);
		coinView = (TextView) findViewById(R.id.coin_view);
		goExamButton = (Button) findViewById(R.id.btn_go_exam);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_SETTINGS:
					finish();
					break;
				case REQUEST_EDIT_PROFILE:
					if (data != null)
					{
						// The field takes whatever the RESULT extra holds; the header is redrawn
						// only when that value is non-null.
						userSession = (UserSession) data.getSerializableExtra("RESULT");
						if (userSession != null)
						{
							refreshUserInfo();
						}
					}
					break;
				case REQUEST_WEALTH:
					if (data != null)
					{
						// Passing the current goldenCount as the default keeps the balance
						// unchanged when the extra is absent.
						goldenCount = data.getLongExtra("WEALTH_GOLDEN_COUNT", goldenCount);
						showGoldenCount();
					}
			}
		}
	}

	void launchActivity(Class<?> clazz)
	{
		// Starts the target without a request code, so no result comes back here.
		Intent intent = new Intent(this, clazz);
		this.startActivity(intent);
	}

	private void setClickListeners()
	{
		headerContainer.setOnClickListener(new ProfileEditClickListener(
				this));
		coinContainer.setOnClickListener(new ProfileRechargeClickListener(
				this));
		goExamButton.setOnClickListener(new ProfileExamClickListener(this));
		// Draws the header from the session read in onCreate, which is why findViews and
		// initDisplayOptions must already have run.
		refreshUserInfo();
	}

	/**
	 * Synchronized, and the field is copied to a local so a reassignment during the call cannot
	 * switch sessions halfway through.
	 */
	private synchronized void refreshUserInfo()
	{
		UserSession userSession = this.userSession;
		if (userSession != null && !TextUtils.isEmpty(userSession.sessionId))
		{
			String nickName = TextUtils.isEmpty(userSession.nickName) ? TextUtils.isEmpty(userSession.email) ? userSession.uid
					: userSession.email
					: userSession.nickName;
			userNameView.setText(nickName);
			// Broadcasts the avatar URL and raw nickName through NicknameEvents, with which this
			// activity is also registered.
			NicknameEvents.changeAvatar(userSession.imgUrlMedium);
			NicknameEvents.changeNickname(userSession.nickName);
			imageLoader.displayImage(userSession.imgUrlMedium, headerPhoto, displayOptions);
			// Every refresh issues a new exam-results request for this session.
			asyncLead.getExamResults(userSession.sessionId, new ProfileExamResultCallback(this));
		}
	}

	private void refreshUserProfile()
	{
		// Without a network only the toast is shown; with a network, a request is sent only for a
		// non-empty sessionId.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			ErrorToast.show();
		} else if (userSession != null && !TextUtils.isEmpty(userSession.sessionId))
		{
			asyncLead.getSingleBase(userSession.sessionId, userSession.uid, new ProfileSessionCallback(this));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Returns null when no session exists; the uid is bound as a string to the single
		// placeholder.
		CursorLoader loader = null;
		if (userSession != null)
		{
			String selection = "uid =?";
			loader = new CursorLoader(this, Lead21Provider.ACCOUNT_URI,
					AccountDatabase.USER_PROJECTION, selection, new String[] { String.valueOf(userSession.uid) }, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		loadUserFromCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	public void loadUserFromCursor(Loader<Cursor> loader, Cursor cursor)
	{
		// A null or empty cursor leaves the current session untouched; otherwise only the first
		// row is read.
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			userSession = database.readUserSession(cursor);
			refreshUserInfo();
		}
	}

	private class ProfileHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_COIN_COUNT:
					// Dropping queued messages with the same code makes a burst of replies produce
					// a single redraw; a missing RESULT flag reads as false.
					removeMessages(MSG_COIN_COUNT);
					boolean result = msg.getData().getBoolean("RESULT");
					if (result)
					{
						showGoldenCount();
					}
					break;
				case MSG_USER_INFO:
					removeMessages(MSG_USER_INFO);
					result = msg.getData().getBoolean("RESULT");
					if (result)
					{
						refreshUserInfo();
					}
					break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void resetCoinCount()
	{
		// Only the label is reset; goldenCount keeps its value, so a later showGoldenCount shows
		// the stored count again.
		if (coinView != null)
		{
			coinView.setText("0");
		}
	}

	@Override
	public void onAvatarChanged(String userImageUrl)
	{
		imageLoader.displayImage(userImageUrl, headerPhoto, displayOptions);
	}

	@Override
	public void onNicknameChanged(String nickName)
	{
		// Re-reads the session from the application; when it is null the name view is blanked and
		// hidden.
		userSession = LeadApplication.getInstance().getUserSession();
		if (userSession == null)
		{
			userNameView.setText("");
			userNameView.setVisibility(View.INVISIBLE);
		} else
		{
			userNameView.setVisibility(View.VISIBLE);
			// Same fallback as refreshUserInfo, but the nickname passed in replaces the session's
			// own nickName.
			userNameView.setText(TextUtils.isEmpty(nickName) ? TextUtils.isEmpty(userSession.email) ? userSession.uid
					: userSession.email
					: nickName);
		}
	}

	private void loadWealthList()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			if (userSession != null && !TextUtils.isEmpty(userSession.sessionId))
			{
				// Requests from offset 0 with a page size of 1000, passed as a string; nothing is
				// sent without a network or a session.
				asyncLead.getWealthList(userSession.sessionId, 0, listType, String.valueOf(1000), new ProfileWealthCallback(this));
			}
		}
	}

	private class WealthLoadTask extends AsyncTask<Void, Void, List<Wealth>>
	{
		@Override
		protected final List<Wealth> doInBackground(Void... params)
		{
			return loadWealthItems(params);
		}

		@Override
		protected void onPostExecute(List<Wealth> result)
		{
			onWealthLoaded(result);
		}

		protected List<Wealth> loadWealthItems(Void... params)
		{
			List<Wealth> wealthList = null;
			// Reads the outer userSession from the background thread; with no valid session it
			// returns null.
			if (userSession != null && !TextUtils.isEmpty(userSession.sessionId))
			{
				wealthList = database.queryWealthList();
			}
			return wealthList;
		}

		protected void onWealthLoaded(List<Wealth> result)
		{
			// With a null or empty list, goldenCount is left as it was but is still shown.
			super.onPostExecute(result);
			updateGoldenCount(result);
			showGoldenCount();
		}
	}

	void updateGoldenCount(List<Wealth> wealthList)
	{
		// The first entry with wealth_type 1000 wins; the value goes through an int cast before
		// being stored in the long field, and with no match goldenCount is unchanged.
		if (wealthList != null && wealthList.size() > 0)
		{
			for (Wealth wealth : wealthList)
			{
				if (wealth.wealth_type == 1000)
				{
					goldenCount = (int) wealth.wealth_count;
					break;
				}
			}
		}
	}

	private void showGoldenCount()
	{
		if (coinView != null)
		{
			coinView.setText(String.valueOf(goldenCount));
		}
	}

	private class TabPagerAdapter extends FragmentPagerAdapter
	{
		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions 0 to 3 map to experience, grow, buy and activity; each fragment keeps the
			// session it was built with, and any other position returns null.
			Fragment fragment = null;
			switch (position)
			{
				case 0:
					if (experienceFragment == null)
					{
						experienceFragment = new ExperienceFragment(userSession, asyncLead);
						fragment = experienceFragment;
					} else
					{
						fragment = experienceFragment;
					}
					break;
				case 1:
					if (growFragment == null)
					{
						growFragment = new GrowFragment(userSession, asyncLead);
						fragment = growFragment;
					} else
					{
						fragment = growFragment;
					}
					break;
				case 2:
					if (buyFragment == null)
					{
						buyFragment = new BuyFragment(userSession, asyncLead);
						fragment = buyFragment;
					} else
					{
						fragment = buyFragment;
					}
					break;
				case 3:
					if (activityFragment == null)
					{
						activityFragment = new ActivityFragment(
								userSession, asyncLead);
						fragment = activityFragment;
					} else
					{
						fragment = activityFragment;
					}
					break;
				default:
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Titles follow the same order as getItem; any other position gets an empty title.
			String title = "";
			switch (position)
			{
				case 0:
					title = getString(R.string.personal_experence_title);
					break;
				case 1:
					title = getString(R.string.personal_grow_title);
					break;
				case 2:
					title = getString(R.string.personal_buy_title);
					break;
				case 3:
					title = getString(R.string.personal_activity_title);
					break;
			}
			return title;
		}

		@Override
		public int getCount()
		{
			return 4;
		}
	}

	@Override
	public void onBackPressed()
	{
		// When the share layout is visible, the first back press only hides it and a second one
		// leaves the screen.
		View shareLayout = findViewById(R.id.share_layout);
		if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE)
		{
			shareLayout.setVisibility(View.GONE);
		} else
		{
			super.onBackPressed();
		}
	}

	private void startExamUpload()
	{
		new ExamUploadTask().execute();
	}

	class ExamUploadTask extends AsyncTask<Void, Void, Void>
	{
		final ProfileTabActivity activity = ProfileTabActivity.this;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a background thread over every row of the exam table; the finally block
			// closes the cursor even when getColumnIndexOrThrow throws on a missing column.
			Cursor cursor = getContentResolver().query(Lead21Provider.EXAM_URI, AccountDatabase.EXAM_PROJECTION, null, null, null);
			if (cursor != null)
			{
				try
				{
					while (cursor.moveToNext())
					{
						int examID = cursor.getInt(cursor.getColumnIndexOrThrow(AccountDatabase.ExamColumns.EXAM_ID));
						String examCode = cursor.getString(cursor.getColumnIndexOrThrow(AccountDatabase.ExamColumns.EXAM_CODE));
						int examScore = cursor.getInt(cursor.getColumnIndexOrThrow(AccountDatabase.ExamColumns.EXAM_SCORE));
						// map the level letter to its numeric code, unknown letters count as 0
						int levelCode = 0;
						// For example, "B" uploads level 2; a null code also stays 0 because
						// equals is called on the literal.
						if ("I".equals(examCode))
						{
							levelCode = 0;
						} else if ("S".equals(examCode))
						{
							levelCode = 1;
						} else if ("B".equals(examCode))
						{
							levelCode = 2;
						} else if ("A".equals(examCode))
						{
							levelCode = 3;
						}

						// The session is checked for each row, so without one the rows are read
						// but nothing is sent; the callback receives the row's examID.
						if (asyncLead != null && userSession != null && !TextUtils.isEmpty(userSession.sessionId))
						{
							asyncLead.uploadExamResult(examID, examScore, examCode, levelCode, userSession.sessionId, new ExamUploadCallback(this, examID));
						}
					}
				} finally
				{
					cursor.close();
				}
			}
			return null;
		}

	}
}
