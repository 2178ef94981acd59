package com.jalnolix.mobiletogether;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for an NFC tag's radio, which Robolectric does not have: connecting to an NDEF tag
 * works, and a message written to it is kept in {@link #written}.
 */
public class ShadowNfcTag {
    /**
     * Static, so messages from earlier tests stay here unless a test clears the list.
     */
    public static final List<NdefMessage> written = new ArrayList<>();

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowBasicTagTechnology {
        /**
         * connect and close do nothing, so writing works without a tag radio.
         */
        @Implementation
        protected void connect() {
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowBasicTagTechnology {
        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written.add(message);
        }
    }
}
