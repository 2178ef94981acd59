/*
 * Answers queries for contacts and calendars from rows held in memory. Tests add rows with
 * addContact and addEvent, and query serves any URI from the table keyed by that URI's authority
 * and path. Because the tables are static they are shared by every instance and last across tests
 * until clear empties them. query copies only the projected columns and filters by a single
 * "COLUMN = ?" selection. Inserting, deleting and updating throw.
 */
package com.jalnolix.mobiletogether;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for the device's contacts and calendar providers, which Robolectric does not have:
 * the rows that a run or a test puts on the device, answered for queries with an optional
 * "COLUMN = ?" selection.
 */
public class DeviceContent extends ContentProvider {
    /** Rows by the path of their content URI. */
    static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    /**
     * Makes an empty table on first use, so a query on an unseen URI gets an empty cursor.
     * Contacts, Data, Phone and Email share an authority but have different paths, so each gets
     * its own table.
     */
    private static List<Map<String, Object>> table(Uri uri) {
        return tables.computeIfAbsent(uri.getAuthority() + uri.getPath(), k -> new ArrayList<>());
    }

    /**
     * Arguments alternate column name and value. The i + 1 bound skips a trailing odd element, and
     * a non-String in a name position fails the cast.
     */
    private static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2)
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        return row;
    }

    /** A contact with a given and a family name, a phone number and an e-mail address. */
    public static void addContact(String given, String family, String phone, String email) {
        // Ids count up from the current size of the contacts table, so the first contact after
        // clear gets 1 and the next gets 2.
        long id = table(ContactsContract.Contacts.CONTENT_URI).size() + 1;
        table(ContactsContract.Contacts.CONTENT_URI).add(row(ContactsContract.Contacts._ID, id));
        // Name, phone and e-mail each go into their own table, tagged with CONTACT_ID and
        // MIMETYPE, so a reader can join them through the id.
        table(ContactsContract.Data.CONTENT_URI).add(row(ContactsContract.Data.CONTACT_ID, id, ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family));
        table(ContactsContract.CommonDataKinds.Phone.CONTENT_URI).add(row(ContactsContract.Data.CONTACT_ID, id, ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, phone));
        table(ContactsContract.CommonDataKinds.Email.CONTENT_URI).add(row(ContactsContract.Data.CONTACT_ID, id, ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, email));
    }

    /** An event of the named calendar (made on first use), starting at "yyyy-MM-dd HH:mm". */
    public static void addEvent(String calendar, String title, String start, String location) throws ParseException {
        // Takes the id of the calendar with this display name. If several match, the last one
        // wins.
        Object calendarId = null;
        for (Map<String, Object> row : table(CalendarContract.Calendars.CONTENT_URI))
            if (calendar.equals(row.get(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)))
                calendarId = row.get(CalendarContract.Calendars._ID);
        if (calendarId == null) {
            // The cast makes the new calendar id a Long, the same type the contact and event ids
            // have.
            calendarId = (long) table(CalendarContract.Calendars.CONTENT_URI).size() + 1;
            table(CalendarContract.Calendars.CONTENT_URI).add(row(CalendarContract.Calendars._ID, calendarId, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar));
        }
        // Parsed in the default time zone and stored as epoch milliseconds. A start that fails to
        // parse throws after a new calendar row may already have been added.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(start).getTime();
        table(CalendarContract.Events.CONTENT_URI).add(row(CalendarContract.Events._ID, (long) table(CalendarContract.Events.CONTENT_URI).size() + 1,
                CalendarContract.Events.CALENDAR_ID, calendarId, CalendarContract.Events.TITLE, title, CalendarContract.Events.DTSTART, time,
                CalendarContract.Events.EVENT_LOCATION, location));
    }

    /**
     * Emptying the tables also makes the ids start again from 1.
     */
    public static void clear() {
        tables.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Taking away "= ?" leaves the column name, for example "contact_id = ?" gives
        // "contact_id". Any other selection is used, after that removal, as one column name.
        String column = selection != null ? selection.replace("= ?", "").trim() : null;
        for (Map<String, Object> row : table(uri)) {
            // String forms are compared, so a Long id 2 matches the argument "2", and a missing
            // column reads as "null". Only the first selection argument is used.
            if (column != null && !String.valueOf(row.get(column)).equals(selectionArgs[0]))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
