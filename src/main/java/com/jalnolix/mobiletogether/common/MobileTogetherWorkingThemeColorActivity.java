package com.jalnolix.mobiletogether.common;

import android.os.Bundle;

/**
 * Measures the control colours of the light (extra Theme 1) or dark (extra Theme 2) theme, saves
 * them and returns to the splash screen, which waits for both results.
 */
public class MobileTogetherWorkingThemeColorActivity extends MobileTogetherActivity {
	@Override
	protected boolean isMobileTogetherWorkingThemeColorActivity() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any value other than the dark theme measures the light colours.
		int theme = getIntent().getIntExtra("Theme", k_nTheme_Light);
		// Set before super.onCreate so the base creation runs in this theme.
		setWorkingTheme(theme, false);
		super.onCreate(savedInstanceState);
		if (theme == k_nTheme_Dark)
			initRGBValuesOfControls_Dark();
		else
			initRGBValuesOfControls_Light();
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
