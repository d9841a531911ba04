/*
 * Coin recharge screen with a grid of preset amounts, a balance label and an info fragment.
 * Tapping recharge opens PaymentActivity with the selected amount, and a RESULT_OK return sends a
 * server wealth-list request. A CursorLoader over the wealth table sets the balance label from the
 * first type-1000 entry. RechargeHandler handles recharge and confirmation replies: it dismisses
 * progress, then on success shows a dialog, updates the label and refreshes the fragment, and on
 * failure shows a toast except for error code 20119. finish always returns goldenCount to the
 * caller with RESULT_OK.
 */
package com.mivetor.lead21.resources;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mivetor.lead21.adapter.RechargeItemAdapter;
import com.mivetor.lead21.fragment.RechargeInfoFragment;
import com.mivetor.lead21.hd.db.AccountDatabase;
import com.mivetor.lead21.hd.db.Lead21Provider;
import com.mivetor.lead21.util.DialogUtils;
import com.mivetor.lead21.util.ErrorToast;
import com.mivetor.lead21.util.NetworkUtils;
import com.mivetor.lead21.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import twitter4j.RechargeItem;
import twitter4j.Wealth;

public class ReChargeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = ReChargeActivity.class.getSimpleName();

	/**
	 * Message codes switched on by RechargeHandler.
	 */
	private static final int MSG_RECHARGE_RESULT = 1;
	private static final int MSG_RECHARGE_CONFIRM = 2;
	/**
	 * Request code for PaymentActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_PAYMENT = 100;

	private RechargeInfoFragment rechargeInfoFragment;
	private TextView coinCountView;
	private GridView rechargeGrid;

	RechargeHandler handler;
	TextView inputValueView;
	RechargeItemAdapter rechargeAdapter;
	Dialog resultDialog;
	List<RechargeItem> rechargeItems = new ArrayList<RechargeItem>();
	/**
	 * Starts at 10 without consulting the grid titles; selectAmount sets it to 0 for any text it
	 * does not recognise.
	 */
	private long selectedAmount = 10;
	long goldenCount = 0l;

	/**
	 * Copy of the wealth rows from the last non-empty load.
	 */
	private List<Wealth> wealthList = new ArrayList<Wealth>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		handler = new RechargeHandler();
		// The fragment gets the application's session as it is at creation time.
		rechargeInfoFragment = new RechargeInfoFragment(LeadApplication.getInstance().getUserSession(), asyncLead);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_container, rechargeInfoFragment);
		ft.commit();

		// These lookups must come before initRechargeItems, which writes inputValueView and
		// rechargeGrid.
		coinCountView = (TextView) findViewById(R.id.jinbi_count);
		rechargeGrid = (GridView) findViewById(R.id.recharge_grid);
		inputValueView = (TextView) findViewById(R.id.input_value);
		findViewById(R.id.recharge).setOnClickListener(this);
		// Loader id 0 reads the whole wealth table, with no filter.
		getSupportLoaderManager().initLoader(0, null, ReChargeActivity.this);
		setActionBarTitle(R.string.coin_center);
		initRechargeItems();
	}

	private void initRechargeItems()
	{
		String[] rechargeStrings = getResources().getStringArray(R.array.recharge_title_array);
		// Ids are array indexes and only item 0 starts selected, its title shown in the input
		// view; three titles give ids 0, 1 and 2.
		for (int i = 0; i < rechargeStrings.length; i++)
		{
			RechargeItem item = new RechargeItem();
			item.id = i;
			item.selected = false;
			item.title = rechargeStrings[i];
			if (i == 0)
			{
				item.selected = true;
				inputValueView.setText(item.title);
			}
			rechargeItems.add(item);
		}
		rechargeAdapter = new RechargeItemAdapter(this, rechargeItems);
		rechargeGrid.setAdapter(rechargeAdapter);
		rechargeGrid.setOnItemClickListener(new RechargeItemClickListener(this));
	}

	class RechargeHandler extends Handler
	{
		private RechargeHandler()
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_RECHARGE_RESULT:
					// Drops queued duplicates of this code; a missing RESULT flag reads as false,
					// and a missing ERROR_CODE reads as 0, which shows a toast.
					removeMessages(MSG_RECHARGE_RESULT);
					dismissProgress();
					boolean result = msg.getData().getBoolean("RESULT");
					if (result)
					{
						showRechargeDialog(true);
						// The balance passes through an int cast here, unlike
						// loadWealthFromCursor.
						coinCountView.setText(String.valueOf((int) goldenCount));
						if (rechargeInfoFragment != null)
						{
							rechargeInfoFragment.refresh();
						}
					} else
					{
						int errorCode = msg.getData().getInt("ERROR_CODE");
						// Code 20119 suppresses the toast; any other code shows the network-error
						// toast.
						if (errorCode != 20119)
						{
							ErrorToast.show(R.string.network_error);
						}
					}
					break;
				case MSG_RECHARGE_CONFIRM:
					removeMessages(MSG_RECHARGE_CONFIRM);
					dismissProgress();
					result = msg.getData().getBoolean("RESULT");
					if (result)
					{
						showResultDialog();
						coinCountView.setText(String.valueOf((int) goldenCount));
						if (rechargeInfoFragment != null)
						{
							rechargeInfoFragment.refresh();
						}
					} else
					{
						int errorCode = msg.getData().getInt("ERROR_CODE");
						// Same suppression as above, but with the default toast message.
						if (errorCode != 20119)
						{
							ErrorToast.show();
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	}

	void selectAmount(String amount)
	{
		// Empty or null text ends at 0 through the final else; other text is matched against the
		// localized title strings, so text equal to fifty_yuan gives 50.
		if (TextUtils.isEmpty(amount))
		{
			selectedAmount = 0l;
		}
		if (getString(R.string.ten_yuan).equals(amount))
		{
			selectedAmount = 10;
		} else if (getString(R.string.twenty_yuan).equals(amount))
		{
			selectedAmount = 20;
		} else if (getString(R.string.fifty_yuan).equals(amount))
		{
			selectedAmount = 50;
		} else if (getString(R.string.one_hundred_yuan).equals(amount))
		{
			selectedAmount = 100;
		} else if (getString(R.string.two_hundred_yuan).equals(amount))
		{
			selectedAmount = 200;
		} else if (getString(R.string.five_hundred_yuan).equals(amount))
		{
			selectedAmount = 500;
		} else
		{
			selectedAmount = 0;
		}
	}

	private void showResultDialog()
	{
		String title = getString(R.string.dialog_confirm_title);
		String content = String.format(getString(R.string.dialog_result_msg), goldenCount);
		resultDialog = new CustomDialog(this, true, "", "", title, content, null, new RechargeDismissListener(this), false);
		// An exception from show is swallowed, leaving no dialog and no error.
		try
		{
			resultDialog.show();
		} catch (Exception e)
		{
		}
	}

	private void showRechargeDialog(boolean success)
	{
		String title = getString(R.string.dialog_confirm_title);
		// On success the message shows the balance; otherwise it shows the confirmation text for
		// selectedAmount.
		String content = success ? String.format(getString(R.string.dialog_result_msg), goldenCount)
				: String.format(getString(R.string.dialog_confirm_msg), selectedAmount);
		DialogUtils.showDialog(this, 0, title, content, android.R.string.ok, android.R.string.cancel, null,
				!success, new RechargeDialogClickListener(this, success), new RechargeNoopDialogListener(this));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.recharge:
				// Both count extras carry selectedAmount cast to int, and the payment is flagged
				// as not a book purchase.
				Intent intent = new Intent(this, PaymentActivity.class);
				intent.putExtra("IS_BUY_BOOK_KEY", false);
				intent.putExtra("GOLDEN_COUNT_KEY", (int) selectedAmount);
				intent.putExtra("ACTUAL_GOLDEN_COUNT_KEY", (int) selectedAmount);
				startActivityForResult(intent, REQUEST_PAYMENT);
				break;
		}
		// Runs for every view id, including recharge.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code skips super.onActivityResult as well.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_PAYMENT:
					loadWealthList();
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	final void requestRecharge()
	{
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			ErrorToast.show();
		} else
		{
			showProgress(R.string.handle_now_title, true);
			// Reads the session straight from the application, so a session must exist when this
			// runs.
			asyncLead.rechargeGolden(LeadApplication.getInstance().getUserSession().sessionId, selectedAmount, new RechargeGoldenCallback(this));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new CursorLoader(this, Lead21Provider.WEALTH_URI, AccountDatabase.WEALTH_PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		loadWealthFromCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	public void loadWealthFromCursor(Loader<Cursor> loader, Cursor cursor)
	{
		// A null or empty result leaves both the list and the label unchanged; otherwise the field
		// is replaced, the returned list is cleared, and the first type-1000 entry sets the
		// balance.
		List<Wealth> items = database.readWealthList(cursor);
		if (items != null && items.size() > 0)
		{
			if (wealthList.size() > 0)
			{
				wealthList.clear();
			}
			wealthList.addAll(items);
			items.clear();
			for (Wealth w : wealthList)
			{
				if (w.wealth_type == 1000)
				{
					goldenCount = (long) w.wealth_count;
					break;
				}
			}
			coinCountView.setText(String.valueOf(goldenCount));
		}
	}

	@Override
	public void finish()
	{
		// Every finish returns RESULT_OK with the balance under WEALTH_GOLDEN_COUNT, the key
		// ProfileTabActivity reads.
		Intent intent = new Intent();
		intent.putExtra("WEALTH_GOLDEN_COUNT", goldenCount);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	private void loadWealthList()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			// Uses list type 1 and the inherited PAGE_SIZE; it needs a session from the
			// application and a working network.
			asyncLead.getWealthList(LeadApplication.getInstance().getUserSession().sessionId, 0, 1, String.valueOf(PAGE_SIZE), new RechargeWealthCallback(this));
		}
	}

	void updateGoldenCount(List<Wealth> wealthList)
	{
		// Unlike loadWealthFromCursor, the loop does not break, so the last type-1000 entry wins;
		// counts of 5 then 8 leave 8.
		if (wealthList != null && wealthList.size() > 0)
		{
			for (Wealth wealth : wealthList)
			{
				if (wealth.wealth_type == 1000)
				{
					goldenCount = (int) wealth.wealth_count;
				}
			}
		}
	}
}
