package com.mivetor.lead21.resources;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

public class AboutActivity extends BaseActivity{
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setActionBarTitle(R.string.about_title);
		String vName = getVersionName(AboutActivity.this);
		vName = String.format(getString(R.string.about_version_name_display),
				vName);
		TextView versionTv = (TextView) findViewById(R.id.about_version);
		versionTv.setText(vName);
	}
	
	/**
	 * Looks up the fixed package "com.mivetor.lead21.hd", which is not necessarily the running app.
	 * Returns "" if the lookup throws or the version name is null or empty.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			String pkName = "com.mivetor.lead21.hd";
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkName,
					0);
			versionName = pi.versionName;
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		} catch (Exception e) {
			Log.e("AboutActivity", "Exception", e);
		}
		return versionName;
	}
}
