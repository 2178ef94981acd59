/*
 * Tests the launcher against local solution servers filled with generated .mt files in a temporary
 * folder. setUp writes two solutions and starts the demo server, and tearDown stops it. Each test
 * launches the app through AppHost, taps or adds a server, and checks the top activity and the
 * texts it shows. A test that needs another server starts it itself and stops it in a finally
 * block, so a failed assertion still releases it.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The launcher opens the overview with the demo server's solutions; a second server can be added. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SolutionServer demo;
    private final AppHost host = new AppHost();

    /**
     * Writes one file per name, NAME.mt, with a description line, a page and a label. mkdirs lets
     * the same folder take several calls, and Files.write replaces a file that already exists. The
     * folder is returned so the call can be passed straight to a server start.
     */
    static File solutions(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names)
            Files.write(new File(dir, name + ".mt").toPath(),
                    ("description About " + name + "\npage One\nlabel This is " + name + "\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Before
    public void setUp() throws Exception {
        demo = AppHost.startServer(solutions(new File(folder.getRoot(), "demo"), "Alpha", "Beta"));
    }

    @After
    public void tearDown() {
        demo.stop();
    }

    @Test
    public void theLauncherShowsTheOverviewWithTheServersSolutions() {
        host.launch();
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(host.texts().containsAll(java.util.List.of("Alpha.mt", "About Alpha", "Beta.mt", "About Beta")));
    }

    @Test
    public void aSolutionGoneFromTheServerIsRemovedFromTheListWhenTheUserSaysSo() {
        host.launch();
        // The entry is already listed when its file is deleted, so the tap hits a solution the
        // server no longer has.
        new File(folder.getRoot(), "demo/Beta.mt").delete();
        host.tap("Beta.mt");
        assertTrue(host.texts().contains("The server no longer has the solution /Beta.mt."));
        host.tap("OK");
        // The entry leaves the list only after OK and then Yes.
        host.tap("Yes");
        assertTrue(host.texts().contains("Alpha.mt"));
        assertTrue(!host.texts().contains("Beta.mt"));
    }

    @Test
    public void aServerAddedInTheSettingsListsItsSolutions() throws Exception {
        // The server is started on port 0, and getPort reads back the port it really uses, which
        // is then entered in the settings.
        SolutionServer second = SolutionServer.start(solutions(new File(folder.getRoot(), "second"), "Gamma"), 0);
        try {
            host.launch();
            host.addServer("Second", second.getPort());
            assertEquals(MainActivity.class, host.top().getClass());
            assertTrue(host.texts().contains("Gamma.mt"));
            // Once the second server is added, only its solutions are listed and its name becomes
            // the activity's title.
            assertTrue(!host.texts().contains("Alpha.mt"));
            assertEquals("Second", host.top().getTitle().toString());
        } finally {
            second.stop();
        }
    }
}
