/*
 * Opens Media.mt from the examples/forms server before each test and drives video, audio
 * recording, rotation, configuration changes and updates that arrive during a layout through
 * AppHost. The checks read status texts the solution writes back. One label reports which of three
 * device events, turning, changed settings and the page shown again, the engine has seen so far.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity;
import com.jalnolix.mobiletogether.common.MobileTogetherWorkingSubActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Video, audio recording, turning the device, its settings, the page shown again and changes during a layout (examples/forms/Media.mt). */
@RunWith(RobolectricTestRunner.class)
public class MediaAndDeviceEventsTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/forms"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.launch();
        host.tap("Media.mt");
    }

    @Test
    public void aVideoPlaysToItsEndAndAMissingOneIsTheEnginesError() {
        host.tap("Play the clip");
        assertTrue(host.texts().contains("Video: playing"));
        host.tap("Is it playing");
        assertTrue(host.texts().contains("Video: ok 1"));
        // The wait lets the clip reach its end, so the status moves from playing to played.
        host.waitFor(1500);
        assertTrue(host.texts().contains("Video: played"));
        host.tap("Play a missing clip");
        assertTrue(host.texts().contains("Video: The video player could not be started."));
    }

    @Test
    public void aRecordingNamesItsFileOrTheErrorWhenTheRecorderCannotStart() {
        host.tap("Record");
        // The first tap starts recording and the second stops it. After the wait the file is in
        // the app's files directory.
        host.tap("Record");
        host.waitFor(1200);
        assertTrue(host.texts().contains("Recording: voice.3gp"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.3gp").isFile());
        host.tap("Record nowhere");
        // The recorder cannot open the file, so the status ends with the system's file-not-found
        // message.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Recording: ") && t.endsWith("(No such file or directory)")));
    }

    @Test
    public void turningTheDeviceKeepsThePageTheSubPageAndWhatWasTyped() {
        host.type("Your name", "Ann");
        // Turning the device keeps the typed name, and the label reports landscape while the other
        // two events are still empty.
        host.rotate();
        assertTrue(host.texts().containsAll(java.util.List.of("Ann", "Turned: landscape, settings changed: , shown again: ")));
        host.tap("Details");
        // Turning again while the sub-page is on top leaves it on top, and after Close the page
        // reports portrait.
        host.rotate();
        assertEquals(MobileTogetherWorkingSubActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Some details"));
        host.tap("Close");
        assertTrue(host.texts().containsAll(java.util.List.of("Ann", "Turned: portrait, settings changed: , shown again: ")));
    }

    @Test
    public void changedSettingsAndThePageShownAgainReachTheEngine() {
        // The "+fr" qualifier changes the configuration, and the page stays the working activity
        // with only the settings-changed count set to 1.
        host.configure("+fr");
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Turned: , settings changed: 1, shown again: "));
        host.tap("Details");
        host.tap("Close");
        // Coming back from the sub-page counts as the page being shown again.
        assertTrue(host.texts().contains("Turned: , settings changed: 1, shown again: 1"));
    }

    @Test
    public void changesThatArriveDuringALayoutShowOnceItEnds() {
        host.tap("Arrive during layout");
        assertTrue(host.texts().contains("Arrived: during the layout"));
    }
}
