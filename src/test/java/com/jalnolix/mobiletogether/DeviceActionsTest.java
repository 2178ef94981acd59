/*
 * Drives the Device.mt example that the server rule serves from examples/solutions. setUp puts
 * contacts and calendar events into DeviceContent before launching, so the solution's reads find
 * them, and then opens the solution. Each test taps its page's buttons and checks either the texts
 * the engine writes back or what Robolectric shadows recorded, such as spoken text or written NFC
 * tags.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.speech.tts.TextToSpeech;

import com.jalnolix.mobiletogether.common.MobileTogetherOpenOrSaveFileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

/** Device actions of examples/solutions/Device.mt: speech, contacts, calendar, files, NFC, sound, device facts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Two contacts and two events in two calendars, each added in this order, which is the
        // order the read texts list them in.
        DeviceContent.addContact("Ann", "Smith", "+43 1 234", "ann@example.com");
        DeviceContent.addContact("Bob", "Brown", "+43 5 678", "bob@example.com");
        DeviceContent.addEvent("Work", "Tasting", "2026-12-14 10:00", "Main square");
        DeviceContent.addEvent("Home", "Dinner", "2026-12-15 19:30", "");
        host.launch();
        host.tap("Device.mt");
    }

    @Test
    public void speechIsSpokenInItsLanguageAndAnUnknownLanguageKeepsTheLastOne() {
        host.tap("Say hello");
        // The shadow returns the text-to-speech instance created last, which is the one the page
        // spoke with.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Hello, this is your coffee house.", org.robolectric.Shadows.shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, org.robolectric.Shadows.shadowOf(tts).getCurrentLanguage());
        assertTrue(host.texts().contains("Speech: spoken"));
        // The language is one the speech engine does not know, so the text is still spoken and the
        // locale set before, US, stays.
        host.tap("Say it in Klingon");
        assertEquals("Qapla", org.robolectric.Shadows.shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, org.robolectric.Shadows.shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void contactsAreReadAllOrOneAndAMissingOneIsNone() {
        host.tap("Read contacts");
        // One line per contact, with given name, family name, e-mail and phone, in insertion
        // order. The message argument prints all texts if the check fails.
        assertTrue(host.texts().toString(), host.texts().contains("Ann Smith ann@example.com +43 1 234\nBob Brown bob@example.com +43 5 678"));
        // No contact has that id, so the reply is the "no contacts" text and not an error.
        host.tap("Read contact 99");
        assertTrue(host.texts().contains("no contacts"));
    }

    @Test
    public void calendarEventsAreRead() {
        host.tap("Read calendar");
        // The second event has an empty location, so its line ends after the time.
        assertTrue(host.texts().toString(), host.texts().contains("Tasting 2026-12-14 10:00 Main square\nDinner 2026-12-15 19:30"));
    }

    @Test
    public void aNoteIsSavedAndOpenedAgain() {
        host.tap("Save a note");
        assertEquals(MobileTogetherOpenOrSaveFileActivity.class, host.top().getClass());
        host.tap("Save");
        // The same size is checked again after the file is opened, which shows the saved bytes
        // came back.
        assertTrue(host.texts().contains("File: note.txt, 22 bytes"));
        host.tap("Open a file");
        host.tap("note.txt");
        assertTrue(host.texts().contains("File: note.txt, 22 bytes"));
    }

    @Test
    public void aFileOfTheServerIsDownloadedAndAMissingOneIsReported() {
        host.tap("Download the menu");
        assertTrue(host.texts().contains("File: menu.txt, 41 bytes"));
        host.tap("Download a missing file");
        // The server answers the missing file with 404, which appears inside the error text.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Error downloading file") && t.contains("404")));
    }

    @Test
    public void anNfcTagIsReadOnceTheSolutionReadsTags() throws Exception {
        // A tag that arrives before the solution asks for tags is not shown.
        host.nfcTag("Table 4");
        assertTrue(!host.texts().contains("Table 4"));
        host.tap("Read NFC tags");
        host.nfcTag("Table 4 wants coffee");
        assertTrue(host.texts().contains("Table 4 wants coffee"));
    }

    @Test
    public void aMessageOfTheEngineIsWrittenToTheNextTag() throws Exception {
        // The list of written messages is static and outlives a test, so it is emptied first so
        // that index 0 is this test's write.
        ShadowNfcTag.written.clear();
        host.tap("Write an NFC tag");
        host.nfcTag("old text");
        // The payload is an NFC text record, and substring(3) drops its status byte and a
        // two-letter language code to leave the text.
        assertEquals("Table 7 is served", new String(ShadowNfcTag.written.get(0).getRecords()[0].getPayload(), "UTF-8").substring(3));
        assertTrue(host.texts().contains("written: Table 7 is served"));
    }

    @Test
    public void aSoundPlaysToItsEndAndAMissingOneIsAnError() {
        host.tap("Ring the bell");
        assertTrue(host.texts().contains("Audio: playing"));
        host.tap("Is it ringing");
        assertTrue(host.texts().contains("Audio: ok 1"));
        host.tap("Pause the bell");
        host.tap("Is it ringing");
        // After the pause the check reports 0 instead of 1.
        assertTrue(host.texts().contains("Audio: ok 0"));
        host.tap("Ring the bell");
        // The wait lets the short sound play to its end, so the state then reads played.
        host.waitFor(1500);
        assertTrue(host.texts().contains("Audio: played"));
        host.tap("Ring a missing bell");
        assertTrue(host.texts().contains("Audio: The audio player could not be started."));
    }

    @Test
    public void deviceFactsReachTheEngine() {
        host.tap("Device facts");
        // The pattern needs a number of facts followed by the model that Build reports under
        // Robolectric.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("\\d+ facts, model " + android.os.Build.MODEL)));
    }
}
