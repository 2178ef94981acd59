package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Repeating tables (examples/solutions/Orders.mt, Log.mt): rows shown, + adds one, - deletes one, a swipe marks one, a long table loads in chunks. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    private SolutionServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer(new File("examples/solutions"));
        host.launch();
        host.tap("Orders.mt");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The + and - buttons, which show no text, in view order: a - per row, then the +. */
    private List<Button> rowButtons(View view, List<Button> found) {
        if (view instanceof Button && ((Button) view).getText().length() == 0)
            found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rowButtons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private int countEdits(View view) {
        int n = view instanceof android.widget.EditText ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += countEdits(((ViewGroup) view).getChildAt(i));
        return n;
    }

    @Test
    public void rowsAreShownAddedWithTheirValuesAndDeleted() {
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Item", "Count", "State", "Espresso", "2", "Latte", "1", "Tea", "3")));
        List<Button> buttons = rowButtons(host.top().getWindow().getDecorView(), new ArrayList<>());
        assertEquals(4, buttons.size());
        host.tap(buttons.get(3));
        assertEquals(12, countEdits(host.top().getWindow().getDecorView()));
        host.type("#10", "Mocha");
        host.type("#11", "4");
        host.tap(rowButtons(host.top().getWindow().getDecorView(), new ArrayList<>()).get(0));
        assertEquals(9, countEdits(host.top().getWindow().getDecorView()));
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Latte", "Tea", "Mocha", "4")));
        assertTrue(!host.texts().contains("Espresso"));
    }

    @Test
    public void aSwipedRowTakesTheMarkOfItsDirection() {
        View espresso = host.find("Espresso");
        View row = (View) espresso.getParent();
        View list = (View) row.getParent();
        float y = row.getY() + row.getHeight() / 2f;
        host.touch(list, new float[][] { { 250, y }, { 200, y }, { 150, y }, { 100, y }, { 50, y } });
        host.waitFor(1000);
        assertEquals(List.of("Espresso", "2", "cancelled"), host.texts().subList(4, 7));
    }

    @Test
    public void aLongTableShowsItsFirstChunkAndLoadsMoreOnScrollKeepingItsPosition() throws Exception {
        host.back();
        host.tap("Log.mt");
        assertTrue(host.texts().containsAll(List.of("Order 20", "Loading\u2026")));
        assertTrue(!host.texts().contains("Order 21"));
        File screen = File.createTempFile("screen", ".png");
        View decor = host.top().getWindow().getDecorView();
        for (int i = 0; i < 4 && !host.texts().contains("Order 40"); i++) {
            host.screenshot(screen);
            host.touch(decor, new float[][] { { 100, 280 }, { 100, 230 }, { 100, 180 }, { 100, 130 }, { 100, 100 } });
            host.screenshot(screen);
            host.waitFor(500);
        }
        assertTrue(host.texts().contains("Order 40"));
        assertTrue(!host.texts().contains("Order 41"));
        host.screenshot(screen);
        assertTrue(com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.class.isInstance(host.top()));
        assertTrue(scrollArea(decor).getScrollY() > 0);
    }

    private static View scrollArea(View view) {
        if (view instanceof androidx.core.widget.NestedScrollView)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrollArea(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
