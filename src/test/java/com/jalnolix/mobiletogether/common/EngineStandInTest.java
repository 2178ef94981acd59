package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnolix.mobiletogether.ServerSettingsActivity;
import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The engine and solutions-server stand-ins, called the way WorkflowAsyncTask calls the engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SolutionServer server;
    private MobileTogetherActivityBase activity;
    private AppSettings.ServerConfig config;

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        write("Greeting.mt", "description Says hello\npage Start\nlabel Hello!\nedit name* Your name\nbutton Go -> end\n");
        write("Survey.mt", "description Asks a question\npage Q\ncheck happy Happy?\n");
        server = SolutionServer.start(folder.getRoot(), 0);
        com.jalnolix.mobiletogether.AppHost.newProcess();
        activity = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        AppSettings settings = MobileTogetherActivityBase.getSettings();
        config = settings.createServer();
        config.setName("Test server");
        config.setAddress("localhost");
        config.setPort(String.valueOf(server.getPort()));
        settings.setCurrentServer(config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int list() {
        return new MobileTogetherCoreAPI(0).getAvailableDesignFilePathAndDescriptionCount(activity, config, activity.getDisplayMetrics(), true);
    }

    @Test
    public void listsTheSolutionsAndRunsTheFirstPageOfOne() {
        MobileTogetherCoreAPI listing = new MobileTogetherCoreAPI(0);
        assertEquals(2, list());
        assertEquals("/Greeting.mt", listing.GetAvailableDesignFilePath(0));
        assertEquals("Says hello", listing.GetAvailableDesignDescription(0));
        assertEquals("/Survey.mt", listing.GetAvailableDesignFilePath(1));

        config.createFile("/Greeting.mt");
        MobileTogetherCoreAPI api = new MobileTogetherCoreAPI(0);
        assertTrue(api.initialize(activity, "/Greeting.mt", null, false, null, activity.getDisplayMetrics()));
        assertEquals(1, api.getFirstPageCount(20, false));
        long page = api.getCurrentPageInstanceData();
        assertEquals("Start", api.getName(page));
        List<String> texts = new ArrayList<>();
        for (long control : api.getChildren(page))
            texts.add(api.getKind(control) + ":" + api.getValueText(control));
        assertEquals(List.of("1:Hello!", "2:", "4:Go"), texts);
        assertEquals("Your name", api.getHasStyleValueText(api.getChildren(page)[1], 150));
    }

    @Test
    public void aWrongPasswordIsUnauthorizedAndTheRightOneLists() throws Exception {
        write("users", "ann:secret\n");
        config.setUsername("ann");
        config.setPassword("wrong", false);
        assertEquals(-1, list());
        assertEquals(MobileTogetherActivityBase.k_nErrorUnauthorized, new MobileTogetherCoreAPI(0).getLastErrorId());

        config.setPassword("secret", false);
        assertEquals(2, list());
    }
}
