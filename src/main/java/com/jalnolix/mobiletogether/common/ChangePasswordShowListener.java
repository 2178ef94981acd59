package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jalnolix.mobiletogether.R;

/**
 * Wires the OK button of the change-password dialog when it is shown: the new password must be
 * given twice alike; then the change goes to the server of the interrupted task, of the server the
 * user chose, or of the current server.
 */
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
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			String oldPassword = ((EditText) view.findViewById(R.id.oldpassword_edit)).getText().toString();
			String newPassword = ((EditText) view.findViewById(R.id.newpassword_edit)).getText().toString();
			String retyped = ((EditText) view.findViewById(R.id.retype_password_edit)).getText().toString();
			if (newPassword.isEmpty() || !newPassword.equals(retyped)) {
				activity.showMessageBox(R.string.Error, R.string.mobcore_passwords_differ);
				return;
			}
			AppSettings.ServerConfig server = activity.GetServerToChangePassword();
			if (server == null && activity.m_TaskSettingsSafe != null)
				server = MobileTogetherActivityBase.getSettings().findServerByName(activity.m_TaskSettingsSafe.serverName);
			if (server == null)
				server = MobileTogetherActivityBase.getSettings().getCurrentServer();
			dialog.dismiss();
			activity.onExecuteAsyncTask(new WorkflowAsyncTask(activity, server.getName(), oldPassword, newPassword));
		});
	}
}
