package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** Wires the OK button of the change-password dialog when it is shown. */
class ChangePasswordShowListener implements DialogInterface.OnShowListener {
	final MobileTogetherActivityBase activity;
	final AlertDialog dialog;
	final View view;

	ChangePasswordShowListener(MobileTogetherActivityBase activity, AlertDialog dialog, View view) {
		this.activity = activity;
		this.dialog = dialog;
		this.view = view;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// issue 11: check the three password fields and start the password change
	}
}
