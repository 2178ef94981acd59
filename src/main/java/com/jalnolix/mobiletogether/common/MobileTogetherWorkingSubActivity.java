package com.jalnolix.mobiletogether.common;

/** A sub-page of a running solution, shown as a modal dialog. */
public class MobileTogetherWorkingSubActivity extends MobileTogetherWorkingActivity {
	@Override
	boolean isSubActivity() {
		return true;
	}
}
