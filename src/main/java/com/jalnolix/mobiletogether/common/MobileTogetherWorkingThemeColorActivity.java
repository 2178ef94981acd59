package com.jalnolix.mobiletogether.common;

/** Measures the control colours of the light (extra Theme 1) or dark (2) theme for the splash. */
public class MobileTogetherWorkingThemeColorActivity extends MobileTogetherActivity {
	@Override
	protected boolean isMobileTogetherWorkingThemeColorActivity() {
		return true;
	}
}
