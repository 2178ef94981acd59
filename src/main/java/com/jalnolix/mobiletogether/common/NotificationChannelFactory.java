/*
 * Creates a notification channel from an id, a display name and an importance level, with no
 * further settings.
 */
package com.jalnolix.mobiletogether.common;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
