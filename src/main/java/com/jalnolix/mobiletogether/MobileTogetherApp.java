package com.jalnolix.mobiletogether;

import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;

/** The app's Application class: the generic client. */
public class MobileTogetherApp extends MobileTogetherAppBase {
}
