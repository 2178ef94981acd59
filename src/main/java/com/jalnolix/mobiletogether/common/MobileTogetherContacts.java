/*
 * Reads contacts from the Android contacts provider and hands them, field by field, to
 * MobileTogetherCoreAPI. parseColumns decodes part of a long program array into one projection per
 * category (name, address, email, phone, note, organization, website), each with a matching list
 * of column codes, plus a photo flag. That state can be written to a Parcel and rebuilt from it.
 * loadContacts then collects contact IDs and runs one data query per non-empty category. It groups
 * the rows by contact ID and emits each contact, its chapters and fields, then any photo, ending
 * with setContactsComplete. parseColumns only appends to the lists, so it should run once on a
 * fresh instance before loadContacts.
 */
package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the query setup that parseColumns builds and that loadContacts consumes; the Parcelable
 * part lets the same setup be written to and restored from a Parcel.
 */
class MobileTogetherContacts implements Parcelable {

    // values reported for the phone type column
    private static final int PHONE_MOBILE = 10;
    /**
     * Each phone code here is sent through setContactChapterLabelField in place of the platform's
     * Phone.TYPE_* value; loadContacts holds the mapping, and both TYPE_PAGER and TYPE_WORK_PAGER
     * become PHONE_PAGER.
     */
    private static final int PHONE_MAIN = 11;
    private static final int PHONE_HOME = 13;
    private static final int PHONE_FAX_HOME = 14;
    private static final int PHONE_OTHER_FAX = 15;
    private static final int PHONE_PAGER = 16;
    private static final int PHONE_WORK = 17;
    private static final int PHONE_FAX_WORK = 18;
    private static final int PHONE_CALLBACK = 19;
    private static final int PHONE_CAR = 20;
    private static final int PHONE_COMPANY_MAIN = 21;
    private static final int PHONE_ISDN = 22;
    private static final int PHONE_RADIO = 23;
    private static final int PHONE_TELEX = 24;
    private static final int PHONE_OTHER = 25;
    private static final int PHONE_TTY_TDD = 26;
    private static final int PHONE_WORK_MOBILE = 27;
    private static final int PHONE_ASSISTANT = 28;
    private static final int PHONE_MMS = 29;

    // values reported for the email type column
    private static final int EMAIL_HOME = 31;
    /**
     * Email codes replace Email.TYPE_* values in the output; a TYPE_CUSTOM email type sends its
     * label text instead of a code.
     */
    private static final int EMAIL_WORK = 32;
    private static final int EMAIL_MOBILE = 33;
    private static final int EMAIL_OTHER = 34;

    // values reported for the website type column
    private static final int WEBSITE_HOMEPAGE = 36;
    /**
     * Each platform website type except TYPE_CUSTOM is mapped onto one of these codes in
     * loadContacts.
     */
    private static final int WEBSITE_BLOG = 38;
    private static final int WEBSITE_PROFILE = 39;
    private static final int WEBSITE_HOME = 40;
    private static final int WEBSITE_WORK = 41;
    private static final int WEBSITE_FTP = 42;
    private static final int WEBSITE_OTHER = 43;

    // values reported for the address type column
    private static final int ADDRESS_HOME = 44;
    /**
     * Address codes cover only home, work and other; a custom address type sends its label text
     * instead.
     */
    private static final int ADDRESS_OTHER = 45;
    private static final int ADDRESS_WORK = 46;

    // row kinds
    private static final int KIND_NAME = 3;
    /**
     * Kind codes are passed to addContactChapter, one per DataRow; KIND_PHOTO is emitted only by
     * the photo step at the end of loadContacts.
     */
    private static final int KIND_PHOTO = 4;
    private static final int KIND_ADDRESS = 5;
    private static final int KIND_ORGANIZATION = 6;
    private static final int KIND_PHONE = 7;
    private static final int KIND_EMAIL = 8;
    private static final int KIND_WEBSITE = 9;
    private static final int KIND_NOTE = 10;

    // column kinds
    private static final int COLUMN_NAME_PREFIX = 11;
    /**
     * These codes are both what parseColumns reads from the program array and the field
     * identifiers passed to the API setters. They share numbers with the label codes above, e.g.
     * COLUMN_NOTE and EMAIL_HOME are both 31, but column codes go in the field argument and label
     * codes in the value argument.
     */
    private static final int COLUMN_GIVEN_NAME = 12;
    private static final int COLUMN_MIDDLE_NAME = 13;
    private static final int COLUMN_FAMILY_NAME = 14;
    private static final int COLUMN_NAME_SUFFIX = 15;
    private static final int COLUMN_PHOTO = 16;
    private static final int COLUMN_ADDRESS_TYPE = 17;
    private static final int COLUMN_COUNTRY = 18;
    private static final int COLUMN_POSTCODE = 19;
    private static final int COLUMN_CITY = 20;
    private static final int COLUMN_STREET = 21;
    private static final int COLUMN_JOB_TITLE = 22;
    private static final int COLUMN_COMPANY = 23;
    private static final int COLUMN_DEPARTMENT = 24;
    private static final int COLUMN_PHONE_TYPE = 25;
    private static final int COLUMN_PHONE_NUMBER = 26;
    private static final int COLUMN_EMAIL_TYPE = 27;
    private static final int COLUMN_EMAIL_ADDRESS = 28;
    private static final int COLUMN_WEBSITE_TYPE = 29;
    private static final int COLUMN_WEBSITE_URL = 30;
    private static final int COLUMN_NOTE = 31;

    /**
     * True when the mode entry read by parseColumns equals 2. When false, loadContacts limits the
     * contact list to the ID from getReadContactID and keeps only the first matching data row per
     * category; when true, every contact and every matching row is kept.
     */
    boolean singleResult;
    /**
     * Each category pairs a columns list (the projection for the provider) with a kinds list (the
     * requested codes). For i below kinds.size(), columns[i] is the provider column for kinds[i].
     * After those, parseColumns may append the category's LABEL column and then always CONTACT_ID,
     * so a non-empty columns list is one or two entries longer than its kinds list.
     */
    ArrayList<String> nameColumns = new ArrayList<String>();
    ArrayList<Integer> nameKinds = new ArrayList<Integer>();
    ArrayList<String> addressColumns = new ArrayList<String>();
    ArrayList<Integer> addressKinds = new ArrayList<Integer>();
    ArrayList<String> emailColumns = new ArrayList<String>();
    ArrayList<Integer> emailKinds = new ArrayList<Integer>();
    ArrayList<String> phoneColumns = new ArrayList<String>();
    ArrayList<Integer> phoneKinds = new ArrayList<Integer>();
    ArrayList<String> noteColumns = new ArrayList<String>();
    ArrayList<Integer> noteKinds = new ArrayList<Integer>();
    ArrayList<String> organizationColumns = new ArrayList<>();
    ArrayList<Integer> organizationKinds = new ArrayList<>();
    ArrayList<String> websiteColumns = new ArrayList<String>();
    ArrayList<Integer> websiteKinds = new ArrayList<Integer>();
    /**
     * Set by COLUMN_PHOTO. The photo is not part of any projection; loadContacts reads it per
     * contact after all data rows.
     */
    boolean includePhoto = false;

    /**
     * One output field. column is a COLUMN_* code and value is either a String (text or a custom
     * label) or an Integer label code. loadContacts picks the API setter by that runtime type.
     */
    private static class ColumnValue {

        final Integer column;
        final Object value;

        ColumnValue(Integer column, Object value) {
            this.column = column;
            this.value = value;
        }
    }

    /**
     * One provider data row for a contact, tagged with a KIND_* chapter code; values holds only
     * the columns that produced something.
     */
    private static class DataRow {

        final ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
        final Integer kind;

        DataRow(Integer kind) {
            this.kind = kind;
        }
    }

    /**
     * All rows collected for one contact, in the order the category queries run: names, addresses,
     * emails, phones, notes, organizations, websites.
     */
    private static class ContactRows extends ArrayList<DataRow> {
    }

    /**
     * Maps contact ID to rows; as a TreeMap it yields contacts in ascending ID order when they are
     * emitted.
     */
    private static class ContactMap extends TreeMap<Integer, ContactRows> {
    }

    /**
     * Starting at index p, reads one mode entry, one count and that many column codes, and returns
     * the index just past them so the caller can continue in the array. Example: entries 2, 3, 12,
     * 25, 26 set singleResult, add GIVEN_NAME to names and TYPE, NUMBER to phones. After the loop
     * phones also get LABEL, both lists get CONTACT_ID, and p+5 is returned. Codes with no case
     * are consumed but ignored, and a repeated code adds its column again.
     */
    int parseColumns(long[] program, int p) {
        singleResult = (program[p++] == 2);
        // The count is cast from long to int; exactly this many following entries are consumed as
        // column codes.
        int targetCount = (int) program[p++];
        boolean hasPhoneType = false;
        boolean hasAddressType = false;
        boolean hasEmailType = false;
        boolean hasWebsiteType = false;
        for (int target = 0; target < targetCount; ++target) {
            // Each case adds the provider column and records the code in the matching kinds list
            // at the same position, keeping the two lists aligned.
            int columnKind = (int) program[p++];
            switch (columnKind) {
                case COLUMN_NAME_PREFIX:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                    nameKinds.add(columnKind);
                    break;
                case COLUMN_GIVEN_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    nameKinds.add(columnKind);
                    break;
                case COLUMN_MIDDLE_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                    nameKinds.add(columnKind);
                    break;
                case COLUMN_FAMILY_NAME:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    nameKinds.add(columnKind);
                    break;
                case COLUMN_NAME_SUFFIX:
                    nameColumns.add(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
                    nameKinds.add(columnKind);
                    break;
                case COLUMN_PHOTO:
                    // A photo needs no projection column, only this flag.
                    includePhoto = true;
                    break;

                case COLUMN_ADDRESS_TYPE: {
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                    addressKinds.add(columnKind);
                    // A type request is remembered so the category's LABEL column can be appended
                    // once, after the loop.
                    hasAddressType = true;
                }
                break;
                case COLUMN_COUNTRY: {
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                    addressKinds.add(columnKind);
                }
                break;
                case COLUMN_POSTCODE: {
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    addressKinds.add(columnKind);
                }
                break;
                case COLUMN_CITY: {
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    addressKinds.add(columnKind);
                }
                break;
                case COLUMN_STREET: {
                    addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    addressKinds.add(columnKind);
                }
                break;

                case COLUMN_JOB_TITLE: {
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.TITLE);
                    organizationKinds.add(columnKind);
                }
                break;
                case COLUMN_COMPANY: {
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    organizationKinds.add(columnKind);
                }
                break;
                case COLUMN_DEPARTMENT: {
                    organizationColumns.add(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
                    organizationKinds.add(columnKind);
                }
                break;

                case COLUMN_PHONE_TYPE: {
                    phoneColumns.add(ContactsContract.CommonDataKinds.Phone.TYPE);
                    phoneKinds.add(columnKind);
                    hasPhoneType = true;
                }
                break;
                case COLUMN_PHONE_NUMBER: {
                    phoneColumns.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phoneKinds.add(columnKind);
                }
                break;

                case COLUMN_EMAIL_TYPE:
                    emailColumns.add(ContactsContract.CommonDataKinds.Email.TYPE);
                    emailKinds.add(columnKind);
                    hasEmailType = true;
                    break;
                case COLUMN_EMAIL_ADDRESS:
                    emailColumns.add(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    emailKinds.add(columnKind);
                    break;

                case COLUMN_WEBSITE_TYPE: {
                    websiteColumns.add(ContactsContract.CommonDataKinds.Website.TYPE);
                    websiteKinds.add(columnKind);
                    hasWebsiteType = true;
                }
                break;
                case COLUMN_WEBSITE_URL: {
                    websiteColumns.add(ContactsContract.CommonDataKinds.Website.URL);
                    websiteKinds.add(columnKind);
                }
                break;

                case COLUMN_NOTE: {
                    noteColumns.add(ContactsContract.CommonDataKinds.Note.NOTE);
                    noteKinds.add(columnKind);
                }
                break;

            }
        }

        // a requested type column also needs the custom label, read right after the requested columns
        if (hasPhoneType) {
            // Because each label is appended once and after every requested column, loadContacts
            // finds it at index kinds.size(); e.g. phone kinds [25, 26] put LABEL at index 2 and
            // CONTACT_ID at 3.
            phoneColumns.add(ContactsContract.CommonDataKinds.Phone.LABEL);
        }
        if (hasAddressType) {
            addressColumns.add(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
        }
        if (hasEmailType) {
            emailColumns.add(ContactsContract.CommonDataKinds.Email.LABEL);
        }
        if (hasWebsiteType) {
            websiteColumns.add(ContactsContract.CommonDataKinds.Website.LABEL);
        }

        // CONTACT_ID goes last in every non-empty projection; loadContacts finds it by name, so
        // its shifting position does not matter. Empty categories get nothing, and their query is
        // skipped.
        if (!nameColumns.isEmpty()) {
            nameColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!addressColumns.isEmpty()) {
            addressColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!emailColumns.isEmpty()) {
            emailColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!phoneColumns.isEmpty()) {
            phoneColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!noteColumns.isEmpty()) {
            noteColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!organizationColumns.isEmpty()) {
            organizationColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        if (!websiteColumns.isEmpty()) {
            websiteColumns.add(ContactsContract.Data.CONTACT_ID);
        }
        return p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(singleResult ? 1 : 0);

        // Each list goes through Java serialization and keeps its order, and with it the pairing
        // between columns and kinds.
        dest.writeSerializable(nameColumns);
        dest.writeSerializable(nameKinds);

        dest.writeSerializable(addressColumns);
        dest.writeSerializable(addressKinds);

        dest.writeSerializable(emailColumns);
        dest.writeSerializable(emailKinds);

        dest.writeSerializable(phoneColumns);
        dest.writeSerializable(phoneKinds);

        dest.writeSerializable(noteColumns);
        dest.writeSerializable(noteKinds);

        dest.writeSerializable(organizationColumns);
        dest.writeSerializable(organizationKinds);

        dest.writeSerializable(websiteColumns);
        dest.writeSerializable(websiteKinds);

        dest.writeInt(includePhoto ? 1 : 0);
    }

    /**
     * Rebuilds an instance from data written by writeToParcel, replacing each default list with
     * the deserialized one.
     */
    public static final Creator<MobileTogetherContacts> CREATOR = new Creator<MobileTogetherContacts>() {
        @Override
        public MobileTogetherContacts createFromParcel(Parcel source) {
            MobileTogetherContacts v = new MobileTogetherContacts();
            // Any value other than 1 reads back as false, matching the 1 or 0 written above.
            v.singleResult = (source.readInt() == 1);

            v.nameColumns = (ArrayList<String>) source.readSerializable();
            v.nameKinds = (ArrayList<Integer>) source.readSerializable();

            v.addressColumns = (ArrayList<String>) source.readSerializable();
            v.addressKinds = (ArrayList<Integer>) source.readSerializable();

            v.emailColumns = (ArrayList<String>) source.readSerializable();
            v.emailKinds = (ArrayList<Integer>) source.readSerializable();

            v.phoneColumns = (ArrayList<String>) source.readSerializable();
            v.phoneKinds = (ArrayList<Integer>) source.readSerializable();

            v.noteColumns = (ArrayList<String>) source.readSerializable();
            v.noteKinds = (ArrayList<Integer>) source.readSerializable();

            v.organizationColumns = (ArrayList<String>) source.readSerializable();
            v.organizationKinds = (ArrayList<Integer>) source.readSerializable();

            v.websiteColumns = (ArrayList<String>) source.readSerializable();
            v.websiteKinds = (ArrayList<Integer>) source.readSerializable();

            v.includePhoto = (source.readInt() == 1);
            return v;
        }

        @Override
        public MobileTogetherContacts[] newArray(int size) {
            return new MobileTogetherContacts[size];
        }
    };

    /**
     * Needs the state from parseColumns or from a Parcel. First collects contact IDs as map keys.
     * Then, for each non-empty category, it queries data rows of that MIME type and turns each row
     * whose contact is in the map into a DataRow. Finally it streams everything to the API. Every
     * category step is skipped once the map is empty, so with no contacts only setContactsComplete
     * is called.
     */
    void loadContacts(MobileTogetherActivityBase activity) {
        ContentResolver resolver = activity.getContentResolver();
        String whereStatement = null;
        String[] extraProjection = null;
        if (!singleResult) {
            // In this mode the ID query is limited to one contact, whose ID is bound as the single
            // selection argument.
            whereStatement = ContactsContract.Contacts._ID + " = ?";
            extraProjection = new String[1];
            extraProjection[0] = activity.GetApi().getReadContactID();
        }

        // toArray fills these presized arrays in list order, so cursor index c lines up with kinds
        // index c in the loops below.
        String[] nameProjection = new String[nameColumns.size()];
        String[] addressProjection = new String[addressColumns.size()];
        String[] emailProjection = new String[emailColumns.size()];
        String[] phoneProjection = new String[phoneColumns.size()];
        String[] noteProjection = new String[noteColumns.size()];
        String[] org1Projection = new String[organizationColumns.size()];
        String[] websiteProjection = new String[websiteColumns.size()];

        // An empty list leaves a zero-length array, which is never queried because its category
        // step is skipped.
        if (!nameColumns.isEmpty()) {
            nameColumns.toArray(nameProjection);
        }
        if (!addressColumns.isEmpty()) {
            addressColumns.toArray(addressProjection);
        }
        if (!emailColumns.isEmpty()) {
            emailColumns.toArray(emailProjection);
        }
        if (!phoneColumns.isEmpty()) {
            phoneColumns.toArray(phoneProjection);
        }
        if (!noteColumns.isEmpty()) {
            noteColumns.toArray(noteProjection);
        }
        if (!organizationColumns.isEmpty()) {
            organizationColumns.toArray(org1Projection);
        }
        if (!websiteColumns.isEmpty()) {
            websiteColumns.toArray(websiteProjection);
        }

        TreeMap<Integer, ContactRows> map = new ContactMap();
        {
            String[] projection = {ContactsContract.Contacts._ID};
            // Only _ID is projected, so column 0 is the ID. In singleResult mode the selection is
            // null and every contact is returned.
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, whereStatement, extraProjection, null);
            while (cursor.moveToNext()) {
                // IDs are read as int, and each becomes a key with an empty row list that the data
                // queries fill.
                int id = cursor.getInt(0);
                map.put(id, new ContactRows());
            }
            cursor.close();
        }

        if (!map.isEmpty()) {
            if (!nameColumns.isEmpty()) {
                // The data table holds rows of many kinds. The MIMETYPE filter keeps only
                // structured-name rows, but nothing filters by contact, so that is left to the map
                // lookup below.
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                // No sort order is given, so when only the first row is kept, the provider's row
                // order decides which one it is.
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, nameProjection, select, args, null);
                // CONTACT_ID is found by name, since its position depends on how many columns and
                // whether a label come before it.
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    // Rows of contacts that are not map keys are skipped; this is how the
                    // single-contact mode ignores every other contact.
                    if (rows == null) {
                        continue;
                    }
                    // The row joins the contact before its fields are read, so a row whose columns
                    // are all null still yields a chapter with no fields.
                    DataRow row = new DataRow(KIND_NAME);
                    rows.add(row);
                    for (int c = 0; c < nameKinds.size(); ++c) {
                        try {
                            // Name columns are text and null values are dropped. Each column read
                            // has its own try, so one failing column leaves the rest of the row
                            // intact.
                            String value = cursor.getString(c);
                            if (value != null) {
                                row.values.add(new ColumnValue(nameKinds.get(c), value));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // With singleResult false, the loop stops after the first name row that
                    // belongs to the selected contact.
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!addressColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, addressProjection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_ADDRESS);
                    rows.add(row);
                    for (int c = 0; c < addressKinds.size(); ++c) {
                        try {
                            // Type columns are mapped rather than copied. Built-in types become
                            // ADDRESS_* Integer codes, while TYPE_CUSTOM yields the String in the
                            // LABEL column at index addressKinds.size(); e.g. kinds [17, 21] read
                            // LABEL at index 2.
                            if (COLUMN_ADDRESS_TYPE == addressKinds.get(c)) {
                                // A type value without a case adds nothing for this column.
                                int type = cursor.getInt(c);
                                switch (type) {
                                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                                        row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_HOME));
                                        break;
                                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                                        row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_WORK));
                                        break;
                                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                                        row.values.add(new ColumnValue(addressKinds.get(c), ADDRESS_OTHER));
                                        break;
                                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                                        // The label can be null. Such a value is still added, but
                                        // it matches neither instanceof test in the output loop,
                                        // so no field is sent for it.
                                        String value = cursor.getString(addressKinds.size());
                                        row.values.add(new ColumnValue(addressKinds.get(c), value));
                                        break;
                                }
                            } else {
                                String value = cursor.getString(c);
                                if (value != null) {
                                    row.values.add(new ColumnValue(addressKinds.get(c), value));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!emailColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                // Email and phone rows are queried through their own content URIs, with the same
                // MIMETYPE filter as the other categories.
                Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_EMAIL);
                    rows.add(row);
                    for (int c = 0; c < emailKinds.size(); ++c) {
                        try {
                            // Same scheme as addresses, with EMAIL_* codes; TYPE_MOBILE has its
                            // own case here.
                            if (COLUMN_EMAIL_TYPE == emailKinds.get(c)) {
                                int type = cursor.getInt(c);
                                switch (type) {
                                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                        row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_HOME));
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                        row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_WORK));
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                                        row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_OTHER));
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                        row.values.add(new ColumnValue(emailKinds.get(c), EMAIL_MOBILE));
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                                        String value = cursor.getString(emailKinds.size());
                                        row.values.add(new ColumnValue(emailKinds.get(c), value));
                                        break;
                                }
                            } else {
                                String value = cursor.getString(c);
                                if (value != null) {
                                    row.values.add(new ColumnValue(emailKinds.get(c), value));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!phoneColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                // Phone rows follow the same pattern: every row is added first, then each
                // requested column is read by its position c.
                Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_PHONE);
                    rows.add(row);
                    for (int c = 0; c < phoneKinds.size(); ++c) {
                        try {
                            if (COLUMN_PHONE_TYPE == phoneKinds.get(c)) {
                                int type = cursor.getInt(c);
                                // Platform phone types map one to one onto PHONE_* codes, except
                                // that TYPE_WORK_PAGER also becomes PHONE_PAGER, so the two pager
                                // types look the same in the output.
                                switch (type) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                        // The custom label is at index phoneKinds.size(); with
                                        // kinds [25, 26] that is index 2, just before CONTACT_ID
                                        // at 3.
                                        String value = cursor.getString(phoneKinds.size());
                                        row.values.add(new ColumnValue(phoneKinds.get(c), value));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_HOME));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MOBILE));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_WORK));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_FAX_WORK));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_FAX_HOME));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_PAGER));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_OTHER));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_CALLBACK));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_CAR));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_COMPANY_MAIN));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_ISDN));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MAIN));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_OTHER_FAX));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_RADIO));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_TELEX));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_TTY_TDD));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_WORK_MOBILE));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_PAGER));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_ASSISTANT));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                        row.values.add(new ColumnValue(phoneKinds.get(c), PHONE_MMS));
                                        break;
                                }
                            } else {
                                String value = cursor.getString(c);
                                if (value != null) {
                                    row.values.add(new ColumnValue(phoneKinds.get(c), value));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!noteColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, noteProjection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_NOTE);
                    rows.add(row);
                    for (int c = 0; c < noteKinds.size(); ++c) {
                        try {
                            String value = cursor.getString(c);
                            // Unlike the other categories, empty note strings are dropped as well,
                            // so a blank note gives a chapter with no fields.
                            if (value != null && !value.isEmpty()) {
                                row.values.add(new ColumnValue(noteKinds.get(c), value));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!organizationColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, org1Projection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_ORGANIZATION);
                    rows.add(row);
                    for (int c = 0; c < organizationKinds.size(); ++c) {
                        try {
                            // Organization columns are plain text with no type mapping; only nulls
                            // are dropped.
                            String value = cursor.getString(c);
                            if (value != null) {
                                row.values.add(new ColumnValue(organizationKinds.get(c), value));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        if (!map.isEmpty()) {
            if (!websiteColumns.isEmpty()) {
                String select = ContactsContract.Data.MIMETYPE + " = ?";
                String[] args = {ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
                Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, websiteProjection, select, args, null);
                int id_column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                while (cursor.moveToNext()) {
                    ContactRows rows = map.get(cursor.getInt(id_column));
                    if (rows == null) {
                        continue;
                    }
                    DataRow row = new DataRow(KIND_WEBSITE);
                    rows.add(row);
                    for (int c = 0; c < websiteKinds.size(); ++c) {
                        try {
                            if (COLUMN_WEBSITE_TYPE == websiteKinds.get(c)) {
                                // Website types map onto WEBSITE_* codes. TYPE_CUSTOM reads the
                                // label at index websiteKinds.size(), and unknown types add
                                // nothing.
                                int type = cursor.getInt(c);
                                switch (type) {
                                    case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
                                        String value = cursor.getString(websiteKinds.size());
                                        row.values.add(new ColumnValue(websiteKinds.get(c), value));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_HOMEPAGE));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_BLOG));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_PROFILE));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_HOME));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_WORK));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_FTP));
                                        break;
                                    case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                                        row.values.add(new ColumnValue(websiteKinds.get(c), WEBSITE_OTHER));
                                        break;
                                }
                            } else {
                                String value = cursor.getString(c);
                                if (value != null) {
                                    row.values.add(new ColumnValue(websiteKinds.get(c), value));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!singleResult) {
                        break;
                    }
                }
                cursor.close();
            }
        }

        MobileTogetherCoreAPI api = activity.GetApi();
        // Contacts come out in ascending ID order. Each one gets addContact with its ID as decimal
        // text, then one addContactChapter per DataRow followed by that row's fields, so every
        // field follows the chapter it belongs to.
        for (Map.Entry<Integer, ContactRows> entry : map.entrySet()) {
            api.addContact(entry.getKey().toString());
            for (DataRow row : entry.getValue()) {
                api.addContactChapter(row.kind.intValue());
                for (ColumnValue value : row.values) {
                    // String values use the string setter and Integer label codes use the label
                    // setter; any other value, such as a null label, sends nothing.
                    if (value.value instanceof String) {
                        String text = (String) value.value;
                        api.setContactChapterStringField(value.column.intValue(), text);
                    } else if (value.value instanceof Integer) {
                        Integer number = (Integer) value.value;
                        api.setContactChapterLabelField(value.column.intValue(), number.intValue());
                    }
                }
            }
            // When requested, the photo is the contact's last chapter, after all data rows.
            if (includePhoto) {
                // The contact URI is the Contacts URI with the ID appended, and preferHighres is
                // true. A null stream means no photo, so nothing is emitted for it.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.getKey().intValue()), true);
                if (inputStream != null) {
                    // The activity's read buffer is used only as the chunk buffer. The whole photo
                    // builds up in output, and buffer is then rebound to the result without
                    // changing the activity's array.
                    byte[] buffer = activity.getByteReadBuffer();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        while (true) {
                            // read returns -1 at end of stream; otherwise its first sz bytes are
                            // appended to output.
                            int sz = inputStream.read(buffer);
                            if (sz == -1) {
                                break;
                            }
                            output.write(buffer, 0, sz);
                        }
                        inputStream.close();
                        buffer = output.toByteArray();
                        // The chapter and field are sent only after the whole stream has been
                        // read. A read failure is printed, and that contact gets no photo chapter.
                        api.addContactChapter(KIND_PHOTO);
                        api.setContactChapterByteArrayField(COLUMN_PHOTO, buffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Called once after all contacts, including when the map is empty.
        api.setContactsComplete();
    }
}
