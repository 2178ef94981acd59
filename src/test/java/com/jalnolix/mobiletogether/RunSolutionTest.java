/*
 * Runs Coffee.mt from the examples/solutions server. setUp launches the app and opens the
 * solution, so each test starts on its first page. Tests walk the page flow of typing, a sub-page,
 * next, back, leaving and resuming, and check that the entered values stay. The last test writes
 * its own solution file into a new temporary directory and serves it from a second server that is
 * added in the settings.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity;
import com.jalnolix.mobiletogether.common.MobileTogetherWorkingSubActivity;
import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A solution runs from the overview: input, a sub-page, next page, back, resume, required field, end. */
@RunWith(RobolectricTestRunner.class)
public class RunSolutionTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.launch();
        host.tap("Coffee.mt");
    }

    @Test
    public void theTypedValuesReachTheNextPageAndStayThroughBackAndResume() {
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        // The message argument prints every text on the page if the check fails.
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("What is your name?", "With milk", "Small", "Next")));
        host.type("Your name", "Ann");
        host.tap("With milk");
        host.tap("Add a note");
        // Unlike the in-place sub-page in the forms examples, this sub-page is its own activity.
        assertEquals(MobileTogetherWorkingSubActivity.class, host.top().getClass());
        // The sub-page's scroll view takes the sub-page's height (320 in portrait).
        assertEquals(320, host.views(android.widget.ScrollView.class).get(0).getHeight());
        host.type("Note", "Extra hot");
        host.tap("Close");
        // After the sub-page closes, focus is back on the name field and its text is unchanged.
        assertEquals("Ann", ((android.widget.EditText) host.top().getCurrentFocus()).getText().toString());
        host.tap("Next");
        assertTrue(host.texts().containsAll(java.util.List.of("Hello Ann, your Small coffee is on its way.", "Extra hot")));
        // Back inside the solution returns to the first page with the name and the checkbox still
        // set.
        host.tap("Back");
        assertTrue(host.texts().contains("Ann"));
        assertTrue(((android.widget.CheckBox) host.find("With milk")).isChecked());
        // System back leaves the solution for the overview, and opening it again resumes with the
        // typed name.
        host.back();
        assertEquals(MainActivity.class, host.top().getClass());
        host.tap("Coffee.mt");
        assertTrue(host.texts().contains("Ann"));
        host.tap("Next");
        host.tap("Done");
        // Done ends the solution and returns to the overview.
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void aComboOpensItsListAndTheEntryTappedThereIsPicked() {
        host.type("Your name", "Ann");
        // Tapping the combo's current value opens its list, and tapping an entry there picks it.
        host.tap("Small");
        host.tap("Large");
        host.tap("Next");
        assertTrue(host.texts().contains("Hello Ann, your Large coffee is on its way."));
    }

    @Test
    public void anEmptyRequiredFieldIsAskedForAndThePageStays() {
        host.tap("Next");
        assertNotNull(host.dialog());
        assertTrue(host.texts().contains("Please fill in name."));
        // System back closes the dialog only, so the page stays.
        host.back();
        assertTrue(host.texts().contains("What is your name?"));
    }

    @Test
    public void radioSwitchDateAndTimeReachTheEngine() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("solutions").toFile();
        // Each line gives a kind, a variable and a label, and the closing label shows the
        // variables in braces.
        java.nio.file.Files.write(new File(dir, "Booking.mt").toPath(), String.join("\n",
                "page Book", "radio room Small room", "radio room Large room", "switch quiet Quiet please",
                "date day Pick a day", "time at Pick a time", "label {room}/{quiet}/{day}/{at}").getBytes("UTF-8"));
        SolutionServer other = SolutionServer.start(dir, 0);
        try {
            // Back leaves Coffee.mt for the overview, where the settings are reached.
            host.back();
            host.addServer("Bookings", other.getPort());
            host.tap("Booking.mt");
            host.tap("Small room");
            // Both radio buttons set the variable room, so choosing the second one unchecks the
            // first.
            host.tap("Large room");
            host.tap("Quiet please");
            host.tap("Pick a day");
            android.app.DatePickerDialog date = (android.app.DatePickerDialog) host.dialog();
            // DatePicker months count from zero, so 11 appears as month 12 in the label.
            date.updateDate(2026, 11, 24);
            date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // settle runs the posted work, so the engine has the value before the next tap.
            host.settle();
            host.tap("Pick a time");
            android.app.TimePickerDialog time = (android.app.TimePickerDialog) host.dialog();
            time.updateTime(18, 30);
            time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            // The switch that was tapped on gives true.
            assertTrue(host.texts().toString(), host.texts().contains("Large room/true/2026-12-24/18:30"));
            assertTrue(!((android.widget.RadioButton) host.find("Small room")).isChecked());
        } finally {
            other.stop();
        }
    }
}
