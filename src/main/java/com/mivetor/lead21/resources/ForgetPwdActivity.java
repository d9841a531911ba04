/*
 * Shows the forgotten-password layout under its title; clicks and the lifecycle are left to
 * BaseActivity.
 */
package com.mivetor.lead21.resources;

import android.os.Bundle;

/**
 * Reached from the login screen; like login and register it stays open after a kick-out
 * (BaseActivity.onResume).
 */
public class ForgetPwdActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		setActionBarTitle(R.string.forget_pwd_title);
	}
}
