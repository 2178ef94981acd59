/*
 * Runs the examples/forms solutions from a server over a fresh temporary copy of that folder,
 * launched before each test and stopped after it. Tests open Form.mt or Order.mt and work the
 * combo, the in-place sub-page, the page menu and the exit buttons through AppHost. They check the
 * texts shown, the top activity, and a file the server writes into its folder.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A multi-select combo, a sub-page in place, the page's Submit and Refresh buttons, the exits and the wait cursor (examples/forms). */
@RunWith(RobolectricTestRunner.class)
public class FormAndPageButtonsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private SolutionServer server;
    private final AppHost host = new AppHost();

    /** The server serves a copy of the examples, as submit and exit writes into its folder. */
    @Before
    public void setUp() throws Exception {
        // Copies the top level only: listFiles is null when the folder is missing, and a directory
        // is copied without its contents. The temporary folder is new for each test, so no target
        // exists yet.
        for (File file : new File("examples/forms").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        server = AppHost.startServer(folder.getRoot());
        host.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aMultiSelectComboTakesTheCheckedEntriesAndNoneEmptiesIt() {
        host.tap("Form.mt");
        // Index 1 takes the second Spinner among the page's views.
        Spinner extras = host.views(Spinner.class).get(1);
        host.tap(extras);
        host.tap("Sugar");
        host.tap("Cinnamon");
        host.tap("OK");
        // The combo shows the checked entries joined by ", ", while the label shows the engine's
        // value joined by "|" between slashes.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Sugar, Cinnamon", "Small/Sugar|Cinnamon/")));
        host.tap(extras);
        // Tapping the same two entries again unchecks them, so OK leaves the value empty and the
        // label has nothing between its slashes.
        host.tap("Sugar");
        host.tap("Cinnamon");
        host.tap("OK");
        assertTrue(host.texts().toString(), host.texts().contains("Small//"));
    }

    @Test
    public void aSubPageInPlaceTakesThePagesPlaceAndCloseKeepsWhatWasTyped() {
        host.tap("Form.mt");
        Activity page = host.top();
        host.tap("Note");
        // The top activity is the same object, so the sub-page is shown in place and not as a new
        // activity.
        assertSame(page, host.top());
        assertTrue(host.texts().contains("A note in place"));
        host.type("Note", "Hi there");
        host.tap("Close");
        host.tap("Next");
        // The note typed before Close reaches the next page as the last slash-separated value.
        assertTrue(host.texts().toString(), host.texts().contains("Two: Small///Hi there"));
    }

    @Test
    public void submitWaitsForTheRequiredFieldsAndRefreshBuildsThePageAgain() {
        host.tap("Order.mt");
        host.menu("Refresh");
        host.menu("Refresh");
        // Each Refresh rebuilds the page once, so two of them show a count of 2.
        assertTrue(host.texts().contains("Refreshed 2 times"));
        // With the required name still empty, the test expects host.menu to throw
        // IllegalStateException for Submit.
        assertThrows(IllegalStateException.class, () -> host.menu("Submit"));
        host.type("Your name", "Ann");
        host.menu("Submit");
        assertTrue(host.texts().contains("Thank you, Ann."));
    }

    @Test
    public void submitAndExitSendsTheValuesAndSaveAndExitKeepsThemForTheNextStart() throws Exception {
        File submitted = new File(folder.getRoot(), "submitted");
        host.tap("Order.mt");
        host.type("Your name", "Ann");
        host.tap("Send and leave");
        assertTrue(host.texts().contains("The data were sent to the server."));
        host.tap("OK");
        assertEquals(MainActivity.class, host.top().getClass());
        // The server's file starts with the solution's path, followed by one name=value line per
        // field.
        assertTrue(new String(Files.readAllBytes(submitted.toPath()), StandardCharsets.UTF_8).startsWith("/Order.mt\nname=Ann\n"));
        host.tap("Order.mt");
        host.type("Your name", "Bob");
        host.tap("Keep for later");
        host.tap("OK");
        host.tap("Order.mt");
        // The value kept by the exit is shown again when the solution is next opened.
        assertTrue(host.texts().contains("Bob"));
    }

    @Test
    public void theWaitCursorShowsWhileTheEngineTakesItsTime() {
        host.tap("Order.mt");
        // Clicking directly and idling only the main looper catches the page while the engine is
        // still busy, so the wait text is visible. settle then lets the engine finish, after which
        // no dialog is left.
        host.find("Think").performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.texts().contains("Thinking it over"));
        host.settle();
        assertNull(host.dialog());
    }
}
