/*
 * Tests the repeating tables of two example solutions through AppHost: Orders.mt, which setUp
 * opens, and Log.mt, which one test reaches by going back. Rows are found through the view tree,
 * where a row is the parent of a field and the list is the parent of a row. Raw touches or
 * MotionEvents go to the list, and the visible texts are then read in view order. The checks on
 * host.texts().subList assume a fixed number of texts before the first row, so adding a label
 * above the table shifts every index.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Repeating tables (examples/solutions/Orders.mt, Log.mt): rows shown, + adds one, - deletes one, a swipe marks one, a drag moves one, a long table loads in chunks. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.launch();
        // Every test starts on the Orders page; the Log test leaves it with back.
        host.tap("Orders.mt");
    }

    /** The + and - buttons, which show no text, in view order: a - per row, then the +. */
    private List<Button> rowButtons() {
        List<Button> buttons = host.views(Button.class);
        // Dropping every button that shows text leaves only the - and + buttons; with three rows
        // this gives three - buttons and then the +, four in all.
        buttons.removeIf(b -> b.getText().length() > 0);
        return buttons;
    }

    @Test
    public void rowsAreShownAddedWithTheirValuesAndDeleted() {
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Item", "Count", "State", "Espresso", "2", "Latte", "1", "Tea", "3")));
        List<Button> buttons = rowButtons();
        assertEquals(4, buttons.size());
        // Index 3 is the +: it adds a fourth row, and the 9 edit fields for three rows become 12,
        // three per row.
        host.tap(buttons.get(3));
        assertEquals(12, host.views(android.widget.EditText.class).size());
        // With 12 fields, #10 and #11 fall in the fourth row that the + just added.
        host.type("#10", "Mocha");
        host.type("#11", "4");
        // The first - deletes the Espresso row, taking the edit fields from 12 back to 9.
        host.tap(rowButtons().get(0));
        assertEquals(9, host.views(android.widget.EditText.class).size());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Latte", "Tea", "Mocha", "4")));
        assertTrue(!host.texts().contains("Espresso"));
    }

    @Test
    public void aSwipedRowTakesTheMarkOfItsDirection() {
        View espresso = host.find("Espresso");
        View row = (View) espresso.getParent();
        View list = (View) row.getParent();
        // y is the row's vertical centre in the list's coordinates, so the whole gesture stays on
        // that row.
        float y = row.getY() + row.getHeight() / 2f;
        // Five points 50 pixels apart, moving right to left, make a left swipe across the row.
        host.touch(list, new float[][] { { 250, y }, { 200, y }, { 150, y }, { 100, y }, { 50, y } });
        // Waiting lets the swipe's animation and the engine's action finish before the texts are
        // read.
        host.waitFor(1000);
        // The row's third text, its state, now carries the left swipe's mark.
        assertEquals(List.of("Espresso", "2", "cancelled"), host.texts().subList(4, 7));
    }

    @Test
    public void aRowDraggedByItsMarginGoesWhereItIsDropped() {
        View row = (View) host.find("Espresso").getParent();
        View list = (View) row.getParent();
        // A long press on a field would select its text; the row's margin starts the drag.
        float x = 8, y = row.getY() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second makes the press count as long, which is what starts a drag.
        host.waitFor(1000);
        for (int i = 1; i <= 12; i++) {
            // The row moves in 12 steps, 20 ms apart, until it is 2.5 row heights down, past the
            // next two rows.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000 + i * 20, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() * 2.5f / 12, 0));
            host.waitFor(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, x, y + row.getHeight() * 2.5f, 0));
        host.waitFor(1000);
        // The order is now Latte, Tea, Espresso, each row's three texts in turn, so Espresso took
        // the third place.
        assertEquals(List.of("Latte", "1", "new", "Tea", "3", "new", "Espresso", "2", "new"), host.texts().subList(4, 13));
    }

    @Test
    public void aLongTableShowsItsFirstChunkAndLoadsMoreOnScrollKeepingItsPosition() throws Exception {
        // Back returns to the solution list so that Log.mt can be opened.
        host.back();
        host.tap("Log.mt");
        // Only the first chunk, up to Order 20, is built; Loading… stands at its end until a
        // scroll asks for more.
        assertTrue(host.texts().containsAll(List.of("Order 20", "Loading\u2026")));
        assertTrue(!host.texts().contains("Order 21"));
        File screen = File.createTempFile("screen", ".png");
        View decor = host.top().getWindow().getDecorView();
        // Up to four upward drags on the decor view, stopping as soon as Order 40 shows; a
        // screenshot before and after each drag renders the window.
        for (int i = 0; i < 4 && !host.texts().contains("Order 40"); i++) {
            host.screenshot(screen);
            host.touch(decor, new float[][] { { 100, 280 }, { 100, 230 }, { 100, 180 }, { 100, 130 }, { 100, 100 } });
            host.screenshot(screen);
            host.waitFor(500);
        }
        // Order 40 shown and Order 41 absent mean exactly one more chunk, 21 to 40, was loaded.
        assertTrue(host.texts().contains("Order 40"));
        assertTrue(!host.texts().contains("Order 41"));
        host.screenshot(screen);
        assertTrue(com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.class.isInstance(host.top()));
        // The scroll offset is still above zero after the load, so appending rows did not send the
        // view back to the top.
        assertTrue(host.views(androidx.core.widget.NestedScrollView.class).get(0).getScrollY() > 0);
    }
}
