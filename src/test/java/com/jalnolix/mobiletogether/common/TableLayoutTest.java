/*
 * Opens Menu.mt through AppHost before each test and checks the two tabs of its page. The Menu tab
 * has a drawn table, a PlainView whose cells and overlays fields are read directly. The Prices tab
 * has a wide table inside a HorizontalScrollContainer. Views are picked by their index in
 * host.views, so their order on the page matters, and changes to how PlainView holds its cells and
 * borders show up here first.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.jalnolix.mobiletogether.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** examples/solutions/Menu.mt: drawn cells on the Menu tab, a wide table on the Prices tab. */
@RunWith(RobolectricTestRunner.class)
public class TableLayoutTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.launch();
        host.tap("Menu.mt");
    }

    @Test
    public void drawnCellsShowTheirValuesColoursBordersAndTooltipAndRunTheirAction() {
        host.type("Table number", "7");
        // The first PlainView is the Menu tab's table; valueAt(0) and valueAt(1) are its first two
        // cells by index.
        PlainView table = host.views(PlainView.class).get(0);
        AbstractTableLayout.CellInfo today = table.cells.valueAt(0), dessert = table.cells.valueAt(1);
        assertTrue(today.text, today.text.startsWith("Table 7, today:"));
        assertEquals(Color.WHITE, today.textColor);
        // The table's face for these arguments must be italic and not bold.
        assertTrue(table.getTypeface(true, false).isItalic() && !table.getTypeface(true, false).isBold());
        // Text wraps at the page's width: the cell is as high as its lines.
        assertTrue(today.bounds.height() > 2 * dessert.bounds.height());
        // The first overlay is the today cell's border, with exactly that cell's bounds and a
        // fixed colour.
        AbstractTableLayout.LineEntry border = table.overlays.get(0);
        assertEquals(today.bounds, border.bounds);
        assertEquals(Color.rgb(0x2E, 0x5C, 0x8A), (int) border.color);

        long now = android.os.SystemClock.uptimeMillis();
        // A press held for a second before release shows the cell's tooltip without running its
        // action, so the title stays Menu.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, today.bounds.centerX(), today.bounds.centerY(), 0));
        host.waitFor(1000);
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, today.bounds.centerX(), today.bounds.centerY(), 0));
        assertEquals("Served from noon to three", table.getTooltipText());
        assertEquals("Menu", host.top().getTitle());

        // A quick tap, two touch points at the same spot, runs the dessert cell's action, which
        // sets the activity's title.
        host.touch(table, new float[][] { { dessert.bounds.centerX(), dessert.bounds.centerY() }, { dessert.bounds.centerX(), dessert.bounds.centerY() } });
        assertEquals("Dessert", host.top().getTitle());
    }

    @Test
    public void aWideTableTakesTheWidthItsCellsNeedAndScrollsSideways() {
        host.tap("Prices");
        // The Prices table is the second PlainView; it is over twice as wide as its scroller
        // because it takes the width its cells need, not the screen's.
        HorizontalScrollContainer scroller = host.views(HorizontalScrollContainer.class).get(0);
        PlainView table = host.views(PlainView.class).get(1);
        assertTrue(table.getWidth() > 2 * scroller.getWidth());
        android.widget.EditText notes = (android.widget.EditText) host.find("vegetarian on request");
        // The notes field is at least as wide as its text measures, so that column does not clip
        // it.
        assertTrue(notes.getWidth() >= notes.getPaint().measureText("vegetarian on request"));
        float y = scroller.getHeight() / 2f;
        // Dragging 200 pixels to the left at mid-height must move the container's horizontal
        // scroll offset above zero.
        host.touch(scroller, new float[][] { { 300, y }, { 250, y }, { 200, y }, { 150, y }, { 100, y } });
        assertTrue(scroller.getScrollX() > 0);
    }

    @Test
    public void tabsShowTheirPagesWithSharedValuesAndKeepTheirPlaceWhenThePageIsBuiltAgain() {
        // The table number typed on the Menu tab is expected to show on the Prices tab, since both
        // tabs share the page's values.
        host.type("Table number", "7");
        host.tap("Prices");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Menu", "Prices", "Prices for table 7, in euros:", "Soup of the day")));
        // Before the +, two rows each have one Dish field.
        assertEquals(2, host.views(android.widget.EditText.class).stream().filter(e -> e.getHint().toString().equals("Dish")).count());
        List<android.widget.Button> plus = host.views(android.widget.Button.class);
        // Buttons with text and any button at x 0 are removed; the last one left is taken as the
        // Prices table's +.
        plus.removeIf(b -> b.getText().length() > 0 || b.getX() == 0);
        host.tap(plus.get(plus.size() - 1));
        // The + builds the page again, and the TabHost must still show tab 1, Prices.
        assertEquals(1, host.views(TabHost.class).get(0).getCurrentTab());
        assertEquals(3, host.views(android.widget.EditText.class).stream().filter(e -> e.getHint().toString().equals("Dish")).count());
        host.tap("Menu");
        // Back on the Menu tab, the number typed earlier still shows.
        assertTrue(host.texts().contains("Your table: 7"));
    }
}
