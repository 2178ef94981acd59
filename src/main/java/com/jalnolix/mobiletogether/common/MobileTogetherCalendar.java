package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A calendar read request of a solution; the sibling of MobileTogetherContacts. The device's
 * calendars (all, or those the request names) and their events are handed to the API, then the
 * read is completed.
 */
class MobileTogetherCalendar {

    // request fields
    private static final int FIELD_CALENDAR_NAMES = 1;

    // fields of the calendars and events handed to the API
    private static final int FIELD_NAME = 2;
    private static final int FIELD_TITLE = 3;
    private static final int FIELD_START = 4;
    private static final int FIELD_END = 5;
    private static final int FIELD_LOCATION = 6;

    void processCalendar(MobileTogetherActivityBase activity) {
        MobileTogetherCoreAPI api = activity.GetApi();
        String[] names = api.getCalendarStringArrayField(FIELD_CALENDAR_NAMES);
        List<String> wanted = names != null ? Arrays.asList(names) : null;
        ContentResolver resolver = activity.getContentResolver();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);

        String[] calendarProjection = { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };
        Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, calendarProjection, null, null, null);
        // Without a calendar provider nothing is read, and the read still completes.
        while (calendars != null && calendars.moveToNext()) {
            String id = calendars.getString(0);
            String name = calendars.getString(1);
            if (wanted != null && !wanted.isEmpty() && !wanted.contains(name))
                continue;
            api.addCalendar(id);
            api.addCalendarStringField(FIELD_NAME, name);

            String[] eventProjection = { CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_LOCATION };
            Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, eventProjection, CalendarContract.Events.CALENDAR_ID + " = ?",
                    new String[] { id }, CalendarContract.Events.DTSTART);
            while (events != null && events.moveToNext()) {
                api.addEvent(events.getString(0));
                api.addCalendarStringField(FIELD_TITLE, events.getString(1));
                api.addCalendarStringField(FIELD_START, format.format(new Date(events.getLong(2))));
                // An event without an end or a location gets no such field.
                if (!events.isNull(3))
                    api.addCalendarStringField(FIELD_END, format.format(new Date(events.getLong(3))));
                if (events.getString(4) != null && !events.getString(4).isEmpty())
                    api.addCalendarStringField(FIELD_LOCATION, events.getString(4));
            }
            if (events != null)
                events.close();
        }
        if (calendars != null)
            calendars.close();
        api.setCalendarReadWriteComplete(false);
    }
}
