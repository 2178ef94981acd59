package com.jalnolix.mobiletogether.common;

import android.os.Bundle;

/** A sub-page of a running solution, shown as a modal dialog of the size the engine gives. */
public class MobileTogetherWorkingSubActivity extends MobileTogetherWorkingActivity {
	@Override
	boolean isSubActivity() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the base creation runs with these fields set; a missing
		// extra leaves -1.
		subActivityWidth = getIntent().getIntExtra("Width", -1);
		subActivityHeight = getIntent().getIntExtra("Height", -1);
		subActivityLandscapeWidth = getIntent().getIntExtra("LandscapeWidth", -1);
		subActivityLandscapeHeight = getIntent().getIntExtra("LandscapeHeight", -1);
		super.onCreate(savedInstanceState);
	}
}
