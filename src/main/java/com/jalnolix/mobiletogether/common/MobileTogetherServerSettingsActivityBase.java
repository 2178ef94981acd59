package com.jalnolix.mobiletogether.common;

/** Base of the server settings screen. */
public class MobileTogetherServerSettingsActivityBase extends MobileTogetherActivityBase {

	/** A login provider of a server: the name shown, and what is put before and after the user name. */
	public static class LoginProviderInfo {
		public String displayName;
		public String namePrefix;
		public String nameSuffix;
	}
}
