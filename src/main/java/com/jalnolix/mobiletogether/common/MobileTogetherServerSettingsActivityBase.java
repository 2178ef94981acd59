package com.jalnolix.mobiletogether.common;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
	/** The server's login providers, once loaded, and the choice among them when there are several. */
	java.util.List<LoginProviderInfo> providers;
	RadioGroup providerGroup;
	/** The server that the login providers are loaded for: it takes the address typed and is in the list, under an empty
	 * name as no saved server is, only while the screen is open, so that the server edited keeps its values until Save. */
	AppSettings.ServerConfig probe;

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
		providerGroup = new RadioGroup(this);
		form.addView(providerGroup);
		addressEdit.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus)
				loadLoginProviders();
		});
		Button save = new Button(this);
		save.setText(R.string.saved_button);
		save.setOnClickListener(v -> save());
		form.addView(save);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
		setTitle(server != null ? R.string.menu_settings : R.string.menu_add_server);
		if (server != null)
			loadLoginProviders();
	}

	/** Loads the login providers of the address given; a new server joins the list for that. */
	void loadLoginProviders() {
		if (addressEdit.getText().toString().trim().isEmpty())
			return;
		if (probe == null) {
			probe = getSettings().createServer();
			probe.setName("");
		}
		applyAddress(probe);
		onExecuteAsyncTask(new WorkflowAsyncTask(this, probe.name));
	}

	/** The server takes the address, port and SSL choice of the form. */
	private void applyAddress(AppSettings.ServerConfig config) {
		config.setAddress(addressEdit.getText().toString().trim());
		config.setPort(portEdit.getText().toString().trim());
		config.setUseSsl(sslCheck.isChecked());
	}

	/** Several providers are offered to pick from, the server's own checked. */
	@Override
	void OnAfterAsyncTaskGetLoginProviders(long count) {
		providers = new java.util.ArrayList<>();
		providerGroup.removeAllViews();
		int checked = 0;
		for (int i = 0; i < count; i++) {
			providers.add(GetApi().getLoginProviderInfo(i));
			checked = server != null && providers.get(i).displayName.equals(server.loginDisplayName) ? i : checked;
			if (count > 1) {
				RadioButton button = new RadioButton(this);
				button.setId(i + 1);
				button.setText(providers.get(i).displayName);
				providerGroup.addView(button);
			}
		}
		if (count > 1)
			providerGroup.check(checked + 1);
	}

	@Override
	protected void onDestroy() {
		getSettings().removeServer(probe, false);
		super.onDestroy();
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
		if (server == null)
			server = settings.createServer();
		settings.removeServer(probe, false);
		probe = null;
		server.setName(name);
		applyAddress(server);
		server.setUsername(userEdit.getText().toString());
		server.setPassword(passwordEdit.getText().toString(), false);
		if (providers != null && !providers.isEmpty())
			server.setLoginInfo(providers.get(Math.max(0, providerGroup.getCheckedRadioButtonId() - 1)));
		if (isNew)
			settings.setCurrentServer(server);
		settings.save(false);
		setResult(RESULT_OK);
		finish();
	}
}
