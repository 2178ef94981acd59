package com.jalnolix.mobiletogether;

import com.jalnolix.mobiletogether.common.MobileTogetherServerSettingsActivityBase;

/** Edits one server's settings (extra ServerNr) or adds a server. */
public class ServerSettingsActivity extends MobileTogetherServerSettingsActivityBase {
}
