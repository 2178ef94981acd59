/*
 * Holds the contents of an NFC tag as a parcelable tree, so it can be passed between Android
 * components and exchanged with the core API. Tag-level facts and NDEF records are stored as Field
 * entries, each a numeric code with a string or a byte array. Each Record may contain embedded
 * records, as smart posters do. readTag fills an instance from a discovered Tag by parsing its
 * cached NDEF message with parseRecord, and exportToApi then feeds those fields and records into
 * the API. buildRecord works the other way, reading a record's fields back from the API and
 * constructing an NdefRecord.
 */
package com.jalnolix.mobiletogether.common;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

class MobileTogetherNfcMessage implements Parcelable
{
    /**
     * One value keyed by a field code; parseRecord and readTag set either text or bytes, and each
     * non-null one is exported separately. writeToParcel and createFromParcel must keep the same
     * order: type, text, bytes.
     */
    static class Field implements Parcelable
    {
        String text = null;     // for string type field values
        byte[] bytes = null;    // for binary type field values

        /**
         * Used only by the parcel creator, which fills every member itself.
         */
        private Field()
        {
        }

        @Override public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeInt(type);
            parcel.writeString(text);
            parcel.writeByteArray(bytes);
        }

        @Override public int describeContents()
        {
            return 0;
        }

        public static final Creator<Field> CREATOR = new Creator<Field>()
        {
            @Override public Field createFromParcel(Parcel parcel)
            {
                Field c = new Field();
                c.type = parcel.readInt();
                c.text = parcel.readString();
                c.bytes = parcel.createByteArray();
                return c;
            }

            @Override public Field[] newArray(int i)
            {
                return new Field[i];
            }
        };

        Field(int nType, String strText)
        {
            type = nType;
            text = strText;
        }

        Field(int nType, byte[] bBytes)
        {
            type = nType;
            bytes = bBytes;
        }

        private int type;
    }

    /**
     * One NDEF record: its fields plus any embedded records, parcelled recursively as two typed
     * lists in the same order the creator reads them.
     */
    static class Record implements Parcelable
    {
        @Override public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeTypedList(fields);
            parcel.writeTypedList(records);
        }

        @Override public int describeContents()
        {
            return 0;
        }

        public static final Creator<Record> CREATOR = new Creator<Record>()
        {
            @Override public Record createFromParcel(Parcel parcel)
            {
                Record c = new Record();
                parcel.readTypedList(c.fields, Field.CREATOR);
                parcel.readTypedList(c.records, Record.CREATOR);
                return c;
            }

            @Override public Record[] newArray(int i)
            {
                return new Record[i];
            }
        };

        final ArrayList<Field> fields = new ArrayList<>();
        final ArrayList<Record> records = new ArrayList<>();
    }

	/**
	 * Field codes stored as Field.type and passed to the API as the field identifier; parseRecord
	 * stores a MIME type under RECORD_FIELD_MIME_TYPE, and readTag reuses the low codes for tag
	 * properties.
	 */
	static final int FIELD_ID = 0;              // byte-array
	static final int FIELD_TNF = 1;             // numeric string
	static final int FIELD_TYPE_CODE = 2;       // numeric or null
	static final int FIELD_EXTERNAL_TYPE = 3;   // string or null
	static final int FIELD_TEXT = 4;           // string or null
	static final int FIELD_LANGUAGE = 5;        // string or null
	static final int FIELD_URI = 6;             // string
	static final int FIELD_PAYLOAD = 7;         // byte array
	static final int FIELD_EXTERNAL_DOMAIN = 9;
	static final int FIELD_APP_PACKAGE = 10;

	static final int TNF_EMPTY = 0;
	static final int TNF_WELL_KNOWN = 1;
	static final int TNF_MIME = 2;
	static final int TNF_ABSOLUTE_URI = 3;
	static final int TNF_EXTERNAL = 4;

	/**
	 * Local codes for the well-known record types; rtdIndexOf and rtdTypeOf translate between them
	 * and the NdefRecord.RTD_* byte arrays.
	 */
	static final int RTD_ALTERNATIVE_CARRIER_CODE = 0;
	static final int RTD_HANDOVER_CARRIER_CODE = 1;
	static final int RTD_HANDOVER_REQUEST_CODE = 2;
	static final int RTD_HANDOVER_SELECT_CODE = 3;
	static final int RTD_SMART_POSTER_CODE = 4;
	static final int RTD_TEXT_CODE = 5;
	static final int RTD_URI_CODE = 6;

	static final int RECORD_FIELD_ID = 0;
	static final int RECORD_FIELD_TNF = 1;
	static final int RECORD_FIELD_TYPE_CODE = 2;
	static final int RECORD_FIELD_EXTERNAL_TYPE = 3;
	static final int RECORD_FIELD_TEXT = 4;
	static final int RECORD_FIELD_LANGUAGE = 5;
	static final int RECORD_FIELD_URI = 6;
	static final int RECORD_FIELD_PAYLOAD = 7;
	static final int RECORD_FIELD_MIME_TYPE = 8;

    /**
     * Pushes the tag fields, then every top-level record with parent -1, into the API and returns
     * what setNFCMessageComplete returns.
     */
    long[] exportToApi(MobileTogetherCoreAPI api)
	{
		// create the records list
		for (Field field : fields)
		{
			// A field holding both text and bytes produces both calls; a field with neither
			// produces none.
			if (field.text != null)
				api.setNFCMessageStringField(field.type, field.text);
			if (field.bytes != null)
				api.setNFCMessageByteArrayField(field.type, field.bytes);
		}
		// Top-level records are numbered by list position with parent -1, the same marker
		// buildRecord uses for a top-level record.
		for (int i = 0; i < records.size(); i++)
			exportRecord(api, records.get(i), i, -1);

		return api.setNFCMessageComplete();
	}

	/**
	 * Same list order as CREATOR reads: fields first, then records.
	 */
	@Override public void writeToParcel(Parcel parcel, int i)
	{
		parcel.writeTypedList(fields);
		parcel.writeTypedList(records);
	}

	@Override public int describeContents()
	{
		return 0;
	}

	public static final Creator<MobileTogetherNfcMessage> CREATOR = new Creator<MobileTogetherNfcMessage>()
	{
		@Override public MobileTogetherNfcMessage createFromParcel(Parcel parcel)
		{
			MobileTogetherNfcMessage m = new MobileTogetherNfcMessage();
			parcel.readTypedList(m.fields, Field.CREATOR);
			parcel.readTypedList(m.records, Record.CREATOR);
			return m;
		}

		@Override public MobileTogetherNfcMessage[] newArray(int i)
		{
			return new MobileTogetherNfcMessage[i];
		}
	};

	/**
	 * Embedded records keep the top-level index in nIndex and pass their own position as nParent,
	 * matching how buildRecord looks up smart-poster contents with (nIndex, iEmbeddedRecord).
	 */
	void exportRecord(MobileTogetherCoreAPI api, Record r, int nIndex, int nParent)
	{
		// set fields
		for (Field field : r.fields)
		{
			if (field.text != null)
				api.setNFCRecordStringField(nIndex, nParent, field.type, field.text);
			if (field.bytes != null)
				api.setNFCRecordByteArrayField(nIndex, nParent, field.type, field.bytes);
		}
		// create subrecords
		for (int i = 0; i < r.records.size(); i++)
			exportRecord(api, r.records.get(i), nIndex, i);
	}

	/**
	 * Returns the RTD_*_CODE whose NdefRecord.RTD_* bytes equal type by content, or -1 for null or
	 * any other type; rtdTypeOf is its inverse.
	 */
	static int rtdIndexOf(byte[] type)
	{
		int index = -1;
		if (type != null)
		{
			if (Arrays.equals(type, NdefRecord.RTD_ALTERNATIVE_CARRIER))
				index = RTD_ALTERNATIVE_CARRIER_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_CARRIER))
				index = RTD_HANDOVER_CARRIER_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_REQUEST))
				index = RTD_HANDOVER_REQUEST_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_HANDOVER_SELECT))
				index = RTD_HANDOVER_SELECT_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))
				index = RTD_SMART_POSTER_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_TEXT))
				index = RTD_TEXT_CODE;
			else if (Arrays.equals(type, NdefRecord.RTD_URI))
				index = RTD_URI_CODE;
		}
		return index;
	}

	/**
	 * Maps an RTD_*_CODE back to the shared NdefRecord byte array; any other code, including -1,
	 * gives null, which buildRecord passes on as the record type.
	 */
	static byte[] rtdTypeOf(int nTypeCode)
	{
		byte[] type;
		switch (nTypeCode)
		{
			case RTD_ALTERNATIVE_CARRIER_CODE:
				type = NdefRecord.RTD_ALTERNATIVE_CARRIER;
				break;
			case RTD_HANDOVER_CARRIER_CODE:
				type = NdefRecord.RTD_HANDOVER_CARRIER;
				break;
			case RTD_HANDOVER_REQUEST_CODE:
				type = NdefRecord.RTD_HANDOVER_REQUEST;
				break;
			case RTD_HANDOVER_SELECT_CODE:
				type = NdefRecord.RTD_HANDOVER_SELECT;
				break;
			case RTD_SMART_POSTER_CODE:
				type = NdefRecord.RTD_SMART_POSTER;
				break;
			case RTD_TEXT_CODE:
				type = NdefRecord.RTD_TEXT;
				break;
			case RTD_URI_CODE:
				type = NdefRecord.RTD_URI;
				break;
			default:
				type = null;
				break;
		}
		return type;
	}

	/**
	 * Converts one NdefRecord into a Record. The TNF is always stored as a decimal string. Id,
	 * payload, URI and MIME type are stored only when non-empty, and toUri and toMimeType yield
	 * null for records of other kinds, so those add nothing there.
	 */
	Record parseRecord(NdefRecord r)
	{
		Record record = new Record();
		String mime = r.toMimeType();
		Uri uri = r.toUri();
		byte[] type = r.getType();
		byte[] id = r.getId();
		byte[] payload = r.getPayload();
		short tnf = r.getTnf();
		record.fields.add(new Field(FIELD_TNF, String.valueOf(tnf)));
		if (id != null && id.length > 0)
			record.fields.add(new Field(FIELD_ID, id));
		if (payload != null && payload.length > 0)
			record.fields.add(new Field(FIELD_PAYLOAD, payload));
		if (uri != null && uri.toString().length() > 0)
			record.fields.add(new Field(FIELD_URI, uri.toString()));
		if (mime != null && mime.length() > 0)
			record.fields.add(new Field(RECORD_FIELD_MIME_TYPE, mime));
		int indexOf = rtdIndexOf(r.getType());
		if (indexOf != -1)
			record.fields.add(new Field(FIELD_TYPE_CODE, String.valueOf(indexOf)));
		// An external type such as "example.com:sensor" is split at its first colon into domain
		// "example.com" and type "sensor"; a type without a colon adds neither field, and an empty
		// side is skipped.
		if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE)
		{
			for (int i = 0; i < type.length; i++)
			{
				if (type[i] == ':')
				{
					String domain = new String(type, 0, i, StandardCharsets.UTF_8);
					String externalType = new String(type, i + 1, type.length - i - 1, StandardCharsets.UTF_8);
					if (domain.length() > 0)
						record.fields.add(new Field(FIELD_EXTERNAL_DOMAIN, domain));
					if (externalType.length() > 0)
						record.fields.add(new Field(FIELD_EXTERNAL_TYPE, externalType));
					break;
				}
			}
		}

		// A smart poster's payload is itself an NDEF message, so its records are parsed
		// recursively into record.records; a malformed payload is logged and the record keeps only
		// its own fields.
		if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_SMART_POSTER))
		{
			// extract smart poster records
			try
			{
				NdefMessage message = new NdefMessage(payload);
				NdefRecord[] embeddedRecords = message.getRecords();
				if (embeddedRecords != null)
				{
					for (NdefRecord embedded : embeddedRecords)
					{
						Record embeddedRecord = parseRecord(embedded);
						record.records.add(embeddedRecord);
					}
				}
			}
			catch (FormatException e)
			{
				e.printStackTrace();
			}
		}

		// The first payload byte is the status byte of the NFC Forum Text record: bit 0x80 selects
		// UTF-16 over UTF-8, and the low six bits give the language code length, which the guard
		// requires to fit in the payload. For status 0x02 followed by "enHello", the language is
		// "en" (bytes 1 to 2) and the text "Hello" is read from offset 3 for 8 - 2 - 1 = 5 bytes.
		if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)
				&& payload != null && payload.length > 0 && (payload[0] & 0x3F) < payload.length)
		{
			// extract text details
			// Get the Text Encoding
			byte[] fullpayload = r.getPayload();
			int utfBit = fullpayload[0] & 0x80;
			String utfEncoding = (utfBit == 0) ? "UTF-8" : "UTF-16";
			// Get the Language Code
			int languageCodeLength = fullpayload[0] & 0x3F;
			try
			{
				String languageCode = new String(payload, 1, languageCodeLength, StandardCharsets.US_ASCII);
				if (languageCode.length() > 0)
					record.fields.add(new Field(FIELD_LANGUAGE, languageCode));
				String text = new String(fullpayload, languageCodeLength + 1, fullpayload.length - languageCodeLength - 1, utfEncoding);
				record.fields.add(new Field(FIELD_TEXT, text));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		return record;
	}

	/**
	 * Appends tag data to this instance. A null tag adds nothing and returns false. Only the NDEF
	 * message cached at discovery is used, so no tag I/O happens. Calling it again on the same
	 * instance appends a second copy.
	 */
	boolean readTag(Tag t)
    {
        Ndef ndef = t != null ? Ndef.get(t) : null;
        NdefMessage message = ndef != null ? ndef.getCachedNdefMessage() : null;
        boolean bResult;

        if (t != null)
        {
            byte[] id = t.getId();

            // The tag id is always the first tag-level field.
            fields.add(new Field(FIELD_ID, id));

            if (ndef != null)
            {
                boolean isReadOnly = ndef.canMakeReadOnly();
                boolean isWriteable = ndef.isWritable();
                int maxSize = ndef.getMaxSize();
                String tagType = ndef.getType();
                // Tag properties are stored under reused field codes: FIELD_TNF holds the
                // canMakeReadOnly result as "1" or "0", FIELD_TYPE_CODE holds "1" when writable,
                // FIELD_EXTERNAL_TYPE the maximum NDEF message size in bytes, and FIELD_TEXT the
                // Ndef type string.
                fields.add(new Field(FIELD_TNF, isReadOnly ? "1" : "0"));
                fields.add(new Field(FIELD_TYPE_CODE, !isWriteable ? "0" : "1"));
                fields.add(new Field(FIELD_EXTERNAL_TYPE, String.valueOf(maxSize)));
                fields.add(new Field(FIELD_TEXT, tagType));
            }

            if (message != null)
            {
                NdefRecord[] records = message.getRecords();
                if (records != null)
                {
                    for (NdefRecord r : records)
                    {
                        Record record = parseRecord(r);
                        this.records.add(record);
                    }
                }
            }

            bResult = true;
        }
        else
        {
            // just ignore it
            bResult = false;
        }
        return bResult;
    }

    /**
     * Builds the NdefRecord the API describes at (nIndex, nParent). nParent is -1 for a top-level
     * record and otherwise the position inside the smart poster at nIndex. Returns null for
     * combinations it cannot build.
     */
    static NdefRecord buildRecord(MobileTogetherCoreAPI api, int nIndex, int nParent)
	{
		NdefRecord r;
		int tnf = api.getNFCMessageTypeNameFormat(nIndex, nParent);
		int typecode = api.getNFCMessageRecordTypeDefinition(nIndex, nParent);
		String text = api.getNFCMessageRecordStringField(nIndex, nParent, -1);

		// A string in field -1 selects raw mode: the record is assembled directly from the TNF,
		// the byte form of the type code, and the stored id and payload bytes.
		if (text != null)
		{
			byte[] type = rtdTypeOf(typecode);
			byte[] id = api.getNFCMessageRecordByteArrayField(nIndex, nParent, FIELD_ID);
			byte[] payload = api.getNFCMessageRecordByteArrayField(nIndex, nParent, FIELD_PAYLOAD);
			r = new NdefRecord((short)tnf, type, id, payload);
		}
		else
		{
			if (tnf == NdefRecord.TNF_ABSOLUTE_URI)
			{
				// An absolute-URI record carries the URI itself in its type field, with empty id
				// and payload.
				byte[] domain = api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_URI).getBytes(StandardCharsets.US_ASCII);
				r = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, domain, "".getBytes(), "".getBytes());
			}
			else if (tnf == NdefRecord.TNF_EMPTY)
			{
				r = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
			}
			else if (tnf == NdefRecord.TNF_EXTERNAL_TYPE)
			{
				r = NdefRecord.createExternal(api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_EXTERNAL_DOMAIN), api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_EXTERNAL_TYPE), api.getNFCMessageRecordByteArrayField(nIndex, nParent, FIELD_PAYLOAD));
			}
			else if (tnf == 7)  // application record
			{
                String strPackage = api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_APP_PACKAGE);
                // Without a stored package name, the app identifier minus its last dot-separated
                // part is used, so "a.b.c" becomes "a.b"; an identifier with no dot is used whole.
                if (strPackage == null || strPackage.length() == 0)
                {
                    strPackage = MobileTogetherAppBase.GetInstance().getAppIdentifier();
                    int nDotPos = strPackage.lastIndexOf('.');
                    if (nDotPos != -1)
                        strPackage = strPackage.substring(0, nDotPos);
                }
				r = NdefRecord.createApplicationRecord(strPackage);
			}
			else if (tnf == NdefRecord.TNF_MIME_MEDIA)
			{
				r = NdefRecord.createMime(api.getNFCMessageRecordStringField(nIndex, nParent, RECORD_FIELD_MIME_TYPE), api.getNFCMessageRecordByteArrayField(nIndex, nParent, FIELD_PAYLOAD));
			}
			else if (tnf == NdefRecord.TNF_WELL_KNOWN && typecode == RTD_URI_CODE)
			{
				r = NdefRecord.createUri(api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_URI));
			}
			else if (tnf == NdefRecord.TNF_WELL_KNOWN && typecode == RTD_TEXT_CODE)
			{
				r = NdefRecord.createTextRecord(api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_LANGUAGE), api.getNFCMessageRecordStringField(nIndex, nParent, FIELD_TEXT));
			}
			else if (tnf == NdefRecord.TNF_WELL_KNOWN && typecode == RTD_SMART_POSTER_CODE && nParent == -1)
			{
				// build smart poster from its embedded records
				int iEmbeddedRecordCount = api.getNFCMessageSmartPosterRecordCount(nIndex);
				// Only top-level smart posters reach this branch. An empty poster yields null.
				// Each embedded record is built with (nIndex, position), and if any one of them
				// cannot be built, the whole poster is null.
				if (iEmbeddedRecordCount > 0)
				{
					NdefRecord[] embedded = new NdefRecord[iEmbeddedRecordCount];
					for (int iEmbeddedRecord = 0; iEmbeddedRecord < iEmbeddedRecordCount; iEmbeddedRecord++)
					{
						embedded[iEmbeddedRecord] = buildRecord(api, nIndex, iEmbeddedRecord);
						if (embedded[iEmbeddedRecord] == null)
							return null;
					}
					NdefMessage smartposter = new NdefMessage(embedded);
					r = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, null, smartposter.toByteArray());
				}
				else
					r = null;
			}
			else
				r = null;
		}
		return r;
	}

    /**
     * Filled by readTag and the parcel creator, and read by exportToApi and writeToParcel in this
     * order: fields, then records.
     */
    final ArrayList<Field> fields = new ArrayList<>();      // tag fields
    final ArrayList<Record> records = new ArrayList<>();    // NDEF records
}
