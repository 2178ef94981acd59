package com.jalnolix.mobiletogether.common;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalnolix.mobiletogether.R;

/**
 * The server settings screen: edits the server given by the extra "ServerNr" (its position in the
 * list), or adds a server without it. Saving stores the settings and ends with RESULT_OK.
 */
public class MobileTogetherServerSettingsActivityBase extends MobileTogetherActivityBase {

	/** A login provider of a server: the name shown, and what is put before and after the user name. */
	public static class LoginProviderInfo {
		public String displayName;
		public String namePrefix;
		public String nameSuffix;
	}

	EditText nameEdit, addressEdit, portEdit, userEdit, passwordEdit;
	CheckBox sslCheck;
	AppSettings.ServerConfig server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int serverNr = getIntent().getIntExtra("ServerNr", -1);
		server = serverNr >= 0 ? getSettings().getServerAt(serverNr) : null;

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(32, 32, 32, 32);
		nameEdit = addEdit(form, R.string.server_name, server != null ? server.name : "", InputType.TYPE_CLASS_TEXT);
		addressEdit = addEdit(form, R.string.server_address, server != null ? server.address : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		portEdit = addEdit(form, R.string.server_port, server != null ? server.port : "8083", InputType.TYPE_CLASS_NUMBER);
		sslCheck = new CheckBox(this);
		sslCheck.setText(R.string.server_use_ssl);
		sslCheck.setChecked(server != null && server.useSsl);
		form.addView(sslCheck);
		userEdit = addEdit(form, R.string.server_user, server != null ? server.username : "", InputType.TYPE_CLASS_TEXT);
		passwordEdit = addEdit(form, R.string.server_password, server != null && server.password != null ? server.password : "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button save = new Button(this);
		save.setText(R.string.saved_button);
		save.setOnClickListener(v -> save());
		form.addView(save);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
		setTitle(server != null ? R.string.menu_settings : R.string.menu_add_server);
	}

	private EditText addEdit(LinearLayout form, int hint, String text, int inputType) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setText(text);
		edit.setInputType(inputType);
		form.addView(edit);
		return edit;
	}

	/** A server needs a name and an address; a new one becomes the current server. */
	void save() {
		String name = nameEdit.getText().toString().trim();
		String address = addressEdit.getText().toString().trim();
		if (name.isEmpty() || address.isEmpty()) {
			showMessageBox(R.string.Error, getString(R.string.server_name_and_address_needed));
			return;
		}
		AppSettings settings = getSettings();
		boolean isNew = server == null;
		if (isNew)
			server = settings.createServer();
		server.setName(name);
		server.setAddress(address);
		server.setPort(portEdit.getText().toString().trim());
		server.setUseSsl(sslCheck.isChecked());
		server.setUsername(userEdit.getText().toString());
		server.setPassword(passwordEdit.getText().toString(), false);
		if (isNew)
			settings.setCurrentServer(server);
		settings.save(false);
		setResult(RESULT_OK);
		finish();
	}
}
