/*
 * Drives the app through AppHost against a server that serves examples/solutions, and starts it
 * from an outside entry point each time. The entry points are a VIEW link, a MAIN intent with
 * notification extras, and the Restart offered after a solution fails. Each test first gets a
 * plain launch in setUp, then launches again with the intent under test and checks the top
 * activity and the texts on screen. The link messages checked here come word for word from the
 * engine's ParseMobileTogetherUrl and QueryMergeServerConfig, so rewording them there breaks these
 * tests.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts from links and notification extras, and the restart of a failed solution. */
@RunWith(RobolectricTestRunner.class)
public class StartPathsTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // A plain launch first, so the app is already running when a test's link or extras arrive,
        // as they would from outside.
        host.launch();
    }

    /**
     * Every link goes in as ACTION_VIEW, the way a browser or another app hands it over.
     */
    private void open(String link) {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void aRunSolutionLinkStartsThatSolution() {
        // %2F is an encoded slash: the engine URL-decodes each path part after the command, so the
        // parts become the server localhost and the path /Coffee.mt.
        open("mobiletogether://open/run-solution/localhost/%2FCoffee.mt");
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("What is your name?"));
    }

    @Test
    public void aConfirmedChangeSettingsLinkAddsItsServersOnce() {
        String link = "mobiletogether://open/change-settings?server=Second%7C127.0.0.1%7C8084%7Cssl";
        open(link);
        assertTrue(host.texts().contains("Add or change these servers: Second?"));
        // Yes merges the link's servers into the app's list, and MergeServerConfig then empties
        // the link's list.
        host.tap("Yes");
        host.menu("Switch server");
        assertTrue(host.texts().containsAll(java.util.List.of("Demo server", "Second")));
        host.back();
        // Opening the same link again: its server now matches the merged one by address, name,
        // port and ssl, so QueryMergeServerConfig names none and the notice shows without a Yes or
        // No choice.
        open(link);
        assertTrue(host.texts().contains("The servers of the link are already set up."));
        assertFalse(host.texts().contains("No"));
    }

    @Test
    public void aNotificationStartResumesTheRunningSolution() {
        host.tap("Coffee.mt");
        host.type("Your name", "Ann");
        host.back();
        // Back left the solution running with Ann typed in; the extras name its server and path,
        // and the test expects this start to resume that instance, which the shown Ann proves.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("mt_server", "localhost");
        intent.putExtra("mt_workflow", "/Coffee.mt");
        host.launch(intent);
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("Ann"));
    }

    @Test
    public void aFailedSolutionOffersRestartWhichStartsItAgain() {
        host.tap("Coffee.mt");
        host.type("Your name", "Ann");
        host.tap("Next");
        host.tap("Pay now");
        // The failure message comes with two choices, Restart and Close.
        assertTrue(host.texts().containsAll(java.util.List.of("The payment service was restarted; start the order again.", "Restart", "Close")));
        host.tap("Restart");
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("What is your name?"));
        // Ann is gone, so Restart began a fresh instance instead of returning to the failed one
        // with its values.
        assertFalse(host.texts().contains("Ann"));
    }

    @Test
    public void anUnknownCommandOrServerInALinkIsReported() {
        // An unknown command, a server that is not configured, and a link with no path each get
        // their own message; the last comes from ParseMobileTogetherUrl, which rejects a path
        // shorter than two characters.
        open("mobiletogether://open/jump");
        assertTrue(host.texts().contains("Unknown command in the link: /jump"));
        open("mobiletogether://open/run-solution/nowhere/%2FCoffee.mt");
        assertTrue(host.texts().contains("The server nowhere of the solution Coffee.mt was not found."));
        open("mobiletogether://open");
        assertTrue(host.texts().contains("The link mobiletogether://open is not a solution link."));
    }
}
