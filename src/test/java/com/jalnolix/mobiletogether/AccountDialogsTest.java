/*
 * Robolectric tests of the account dialogs. Each test starts a stub SolutionServer over a
 * temporary solutions folder, drives the app through AppHost by visible labels, and checks the
 * texts shown. The files written into the folder set the server's state: lines of the users file
 * take the form name:password, optionally with a :change flag or a provider prefix, and the
 * providers file lists label|prefix| pairs. tearDown stops the server that each test assigns.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The base dialogs: log in, password change, bad certificate, server deletion and the about box. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SolutionServer server;
    private final AppHost host = new AppHost();

    private File solutions(String users) throws Exception {
        File dir = AppStartTest.solutions(folder.getRoot(), "Alpha");
        // With null no users file is written.
        if (users != null)
            Files.write(new File(dir, "users").toPath(), users.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aServerWithUsersAsksForALoginAndAWrongPasswordIsRefused() throws Exception {
        server = AppHost.startServer(solutions("ann:secret\n"));
        host.launch();
        assertTrue(host.texts().contains("Please log in again."));
        host.type("#1", "ann");
        host.type("#2", "wrong");
        EditText password = (EditText) host.dialog().findViewById(R.id.password_edit);
        host.tap("Show password");
        // Show password clears the field's transformation method, so the text is shown in the
        // clear.
        assertNull(password.getTransformationMethod());
        host.tap("OK");
        assertTrue(host.texts().contains("Wrong user name or password."));
        host.type("#2", "secret");
        host.tap("OK");
        // The right password closes the login dialog and the solution list appears.
        assertNull(host.dialog());
        assertTrue(host.texts().contains("Alpha.mt"));
        // Without a password the first dialog comes again, and its OK takes the typed password.
        host.menu("Settings");
        host.type("Password", "");
        host.tap("Save");
        assertTrue(host.texts().contains("Please log in again."));
        host.type("#2", "secret");
        host.tap("OK");
        assertTrue(host.texts().contains("Alpha.mt"));
    }

    @Test
    public void theLoginProviderPickedInTheSettingsPrefixesTheUserName() throws Exception {
        File dir = solutions("CORP/ann:secret\n");
        // The stored user is CORP/ann, so only the Company entry, whose prefix is CORP, gives a
        // name the server accepts. Switching back to Direct login sends plain ann, which is
        // refused.
        Files.write(new File(dir, "providers").toPath(), "Direct login||\nCompany|CORP|\n".getBytes(StandardCharsets.UTF_8));
        server = AppHost.startServer(dir);
        host.launch();
        host.tap("Cancel");
        host.menu("Settings");
        host.type("#2", "127.0.0.9");
        host.type("#3", "9999");
        host.back();
        host.menu("Settings");
        host.tap("Company");
        host.type("User name", "ann");
        host.type("Password", "secret");
        host.tap("Save");
        assertTrue(host.texts().contains("Alpha.mt"));
        host.menu("Settings");
        host.tap("Direct login");
        host.tap("Save");
        assertTrue(host.texts().contains("Wrong user name or password."));
    }

    @Test
    public void aPasswordChangeLetsOnlyTheNewPasswordIn() throws Exception {
        // The :change flag makes the server ask for a new password right after a correct login.
        File dir = solutions("ann:secret:change\n");
        server = AppHost.startServer(dir);
        host.launch();
        host.type("#1", "ann");
        host.type("#2", "secret");
        host.tap("OK");
        assertTrue(host.texts().contains("Please enter your old and your new password."));
        host.type("#1", "secret");
        host.type("#2", "fresh");
        host.type("#3", "other");
        host.tap("OK");
        assertTrue(host.texts().contains("The new password must be given twice alike."));
        // After the mismatch message, the old and new passwords stay typed and only the repeat is
        // entered again.
        host.tap("OK");
        host.type("#3", "fresh");
        host.tap("OK");
        assertTrue(host.texts().contains("The password was changed."));
        // The users file is rewritten with the new password and without the :change flag.
        assertEquals("ann:fresh\n", new String(Files.readAllBytes(new File(dir, "users").toPath()), StandardCharsets.UTF_8));
        host.tap("OK");
        host.menu("Refresh");
        assertTrue(host.texts().contains("Alpha.mt"));
    }

    @Test
    public void anUntrustedCertificateOffersTheServerSettings() throws Exception {
        // This server is started directly with a port and flag rather than through
        // AppHost.startServer. Turning on Use SSL for it leads to the untrusted-certificate
        // dialog, whose Settings button opens ServerSettingsActivity.
        server = SolutionServer.start(solutions(null), 8083, true);
        host.launch();
        host.tap("OK");
        host.menu("Settings");
        host.tap("Use SSL");
        host.tap("Save");
        assertTrue(host.texts().contains("Untrusted certificate"));
        host.tap("Settings");
        assertEquals(ServerSettingsActivity.class, host.top().getClass());
    }

    @Test
    public void aServerIsDeletedAfterTheRefusedLicenceReturnAndTheAboutBoxShows() throws Exception {
        server = AppHost.startServer(solutions(null));
        host.launch();
        host.menu("About MobileTogether");
        assertTrue(host.texts().contains("MobileTogether client, version 1.0"));
        host.tap("OK");
        host.menu("Delete server");
        host.tap("Demo server");
        host.tap("Yes");
        // Deleting tries to return the licence first. When that fails, a second question lets the
        // user delete anyway, after which the list is empty and the title falls back to the app
        // name.
        assertTrue(host.texts().contains("The licence server cannot be reached."));
        host.tap("OK");
        assertTrue(host.texts().contains("The licence could not be returned. Delete the server anyway?"));
        host.tap("Yes");
        assertTrue(!host.texts().contains("Alpha.mt"));
        assertEquals("MobileTogether", host.top().getTitle().toString());
    }

    @Test
    public void eachServerDeletedWithItsRunningSolutionsIsTheOnePicked() throws Exception {
        server = AppHost.startServer(solutions(null));
        host.launch();
        // Opening a solution and going back leaves it running, so the deletion below must first
        // terminate it.
        host.tap("Alpha.mt");
        host.back();
        host.addServer("Second", server.getPort());
        host.tap("Alpha.mt");
        host.back();
        for (String name : new String[] { "Demo server", "Second" }) {
            host.menu("Delete server");
            host.tap(name);
            assertTrue(host.texts().contains("Solutions of this server are running. Terminate them and delete the server?"));
            // After agreeing to terminate, the taps follow the single-server sequence above:
            // confirm, dismiss the licence error, delete anyway.
            host.tap("Yes");
            host.tap("Yes");
            host.tap("OK");
            host.tap("Yes");
        }
        assertTrue(!host.texts().contains("Alpha.mt"));
    }
}
