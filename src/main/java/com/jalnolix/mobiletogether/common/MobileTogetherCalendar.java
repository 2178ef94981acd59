package com.jalnolix.mobiletogether.common;

/** A calendar read or write request of a solution; the sibling of MobileTogetherContacts. */
class MobileTogetherCalendar {
	void processCalendar(MobileTogetherActivityBase activity) {
		// issue 9: read the device calendar's events into the engine
	}
}
