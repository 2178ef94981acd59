/*
 * Checks push messages and store purchases with the Shop.mt solution. A push is a map of mt_ keys
 * given to AppHost.push: when the solution it names is open, the body lands on its page, and
 * otherwise it becomes a notification whose buttons start the solution. The store's product and
 * purchase lists are static on BillingClient, so setUp empties them before launch and each test
 * sets only what it needs.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Push messages into a running solution or as notifications; the store's products, purchases and a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PushAndPurchasesTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        BillingClient.setStoreProducts(List.of());
        BillingClient.setStorePurchases(List.of());
        host.launch();
    }

    @Test
    public void aMessageForTheOpenSolutionReachesItsPage() {
        host.tap("Shop.mt");
        // The server and workflow keys name the open solution, so the body goes to its page and no
        // notification is posted.
        host.push(Map.of("mt_server", "localhost", "mt_workflow", "/Shop.mt", "mt_body", "Fresh beans today"));
        assertTrue(host.texts().contains("News: Fresh beans today"));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void aMessageWithNoSolutionOpenIsANotificationThatStartsIt() {
        host.push(Map.of("mt_server", "localhost", "mt_workflow", "/Shop.mt", "mt_title", "Sale", "mt_body", "Half price",
                "mt_btn_text_1", "Open", "mt_btn_text_2", "Later"));
        Notification posted = host.notifications().get(0);
        assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The numbered button keys become the actions in order, so the second button is
        // actions[1].
        assertEquals("Later", posted.actions[1].title.toString());
        // Tapping the second action still opens the solution with the body, and the notification
        // is removed.
        host.tapNotification(posted, 1);
        assertEquals(MobileTogetherWorkingActivity.class, host.top().getClass());
        assertTrue(host.texts().contains("News: Half price"));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void productsAreListedAndAPurchaseEndsUnpaid() {
        host.tap("Shop.mt");
        host.tap("Buy dark beans");
        // With no products in the store, buying reports that the item is not available.
        assertTrue(host.texts().contains("Purchase: The item is not available."));
        BillingClient.setStoreProducts(List.of(new ProductDetails("beans.dark", BillingClient.ProductType.INAPP, "Dark beans", "Roasted",
                new ProductDetails.OneTimePurchaseOfferDetails(4990000, "EUR"))));
        host.tap("Show products");
        assertTrue(host.texts().toString(), host.texts().contains("Products: Dark beans 4.99 EUR"));
        host.tap("Buy dark beans");
        // Once the product is listed, buying ends with the cancelled text rather than a paid
        // purchase.
        assertTrue(host.texts().contains("Purchase: The purchase was cancelled."));
    }

    @Test
    public void ownedPurchasesAreListed() {
        // One owned in-app purchase, which is listed with its product id and the name of its
        // state.
        BillingClient.setStorePurchases(List.of(new Purchase(BillingClient.ProductType.INAPP, List.of("beans.light"), "t1", Purchase.PurchaseState.PURCHASED)));
        host.tap("Shop.mt");
        host.tap("My purchases");
        assertTrue(host.texts().contains("Owned: beans.light PURCHASED"));
    }
}
