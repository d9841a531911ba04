/*
 * Closes the network dialog held on LeadApplication when its button is clicked.
 */
package com.mivetor.lead21.resources;

import android.view.View;

/**
 * Click listener used to dismiss the network dialog.
 * 
 */
class NetworkDialogDismissListener implements View.OnClickListener {

	/**
	 * The application, not an activity, owns networkDialog, so this listener keeps a reference to
	 * the application.
	 */
	final LeadApplication application;

	NetworkDialogDismissListener(LeadApplication application) {
		this.application = application;
	}

	@Override
	public void onClick(View v) {
		// networkDialog must already exist when this click arrives.
		application.networkDialog.dismiss();
	}
}
