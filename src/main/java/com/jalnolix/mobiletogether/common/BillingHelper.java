/*
 * Wraps the Play Billing client for the working activity: it connects on creation and retries on
 * failure, queries product details and existing purchases, launches purchase flows, and
 * acknowledges or consumes purchases. Each request answers asynchronously through the listener
 * methods this class implements, which flatten results into string arrays and post them on the UI
 * thread to the activity's applyOption, setControlList, handleControlEvent or setControlValue.
 * Product and purchase queries can send two requests, one for in-app items and one for
 * subscriptions, so the response handlers share row buffers and flags that merge both answers into
 * one report. launchPurchase depends on product details cached by an earlier queryProducts.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Context;

import com.jalnolix.mobiletogether.R;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener, ConsumeResponseListener,
        AcknowledgePurchaseResponseListener, ProductDetailsResponseListener, PurchasesResponseListener {

    /**
     * Set to null by disconnect, after which isConnected is false and reconnect does nothing, so a
     * disconnected helper cannot connect again.
     */
    BillingClient billingClient;
    BillingHelper(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // A new client is not ready yet, so this starts the first connection attempt, which counts
        // against the retry limit in reconnect.
        if (!billingClient.isReady())
            reconnect();
    }

    /**
     * True only when the subscriptions query was sent as well, which tells
     * onProductDetailsResponse to wait for a second response before it reports.
     */
    boolean productQueryDone = false;
    /**
     * Response code of the first product-details response in a round, kept so that a failure there
     * is not hidden by a later success.
     */
    int errorCode;
    /**
     * Flat row buffer for the current round; it is null between rounds, and a non-null value means
     * a first response has already arrived.
     */
    ArrayList<String> productRows;
    void queryProducts(String[] ids) {
        // Cleared even when the query is refused, so launchPurchase finds no product until a new
        // query has answered.
        productDetailsList.clear();
        // A null id array or a missing connection is reported at once with code -1, which maps to
        // the disconnected message.
        if (ids==null || !isConnected()) {
            MobileTogetherWorkingActivity.getInstance().applyOption(-1, errorMessageForCode(-1), null);
            return;
        }

        productRows = null;
        errorCode = 0;

        // Without product-details support no query is sent, so nothing is ever reported for this
        // call.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Pass 0 queries the ids as in-app products and pass 1 queries them as subscriptions;
            // both passes use the same ids.
            for (int i=0; i<2; i++) {
                String type = i==0 ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
                List<QueryProductDetailsParams.Product> list = new ArrayList<>();
                for (String id : ids)
                    list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
                billingClient.queryProductDetailsAsync(params, this);
                // Checked after each send: if subscriptions are not supported, the loop stops
                // after the in-app query and the handler reports on the first response.
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) { // no secondary query
                    productQueryDone = false;
                    break;
                }
                productQueryDone = true;
            }
        }
    }

    /**
     * Only a ready client is ended and cleared; a client that is still connecting is left as it
     * is.
     */
    void disconnect() {
        if (!isConnected())
            return;
        billingClient.endConnection();
        billingClient = null;
    }

    boolean isConnected() {
        return billingClient!=null && billingClient.isReady();
    }

    /**
     * purchaseErrorCode, purchaseRows and purchaseQueryPending play the same roles for
     * onQueryPurchasesResponse as errorCode, productRows and productQueryDone do for product
     * details.
     */
    int purchaseErrorCode;
    ArrayList<String> purchaseRows;
    boolean purchaseQueryPending = false;
    void queryPurchases() {
        if (!isConnected()) {
            MobileTogetherWorkingActivity.getInstance().setControlList(-1, errorMessageForCode(-1), null);
            return;
        }

        purchaseRows = null;
        purchaseErrorCode = 0;

        // In-app purchases are always queried; the subscriptions query follows only when that
        // feature is supported.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Set after the first query has been sent; the handler reads it to learn that a second
            // response is coming.
            purchaseQueryPending = true;
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), this);
        } else { // secondary query not running
            purchaseQueryPending = false;
        }
    }

    /**
     * Connection attempts since the last successful setup; onBillingSetupFinished resets it to 0
     * on OK.
     */
    int retryCount = 0;
    void reconnect() {
        // No more than five attempts are made between successful setups; once the limit is
        // reached, disconnects and setup failures no longer start a new attempt.
        if (billingClient!=null && retryCount<5) {
            retryCount++;
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        reconnect();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            retryCount = 0;
        else
            reconnect();
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        // The consumed token is passed back so the activity can tell which purchase finished.
        MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable () {
            public void run() {
                MobileTogetherWorkingActivity.getInstance().setControlValue(result.getResponseCode(), resultMessage(result), purchaseToken);
            }
        });
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // Acknowledge responses carry no token, so null takes the token's place.
        MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable () {
            public void run() {
                MobileTogetherWorkingActivity.getInstance().setControlValue(result.getResponseCode(), resultMessage(result), null);
            }
        });
    }

    /**
     * Details from the latest queryProducts, which launchPurchase searches by product id; the list
     * is emptied and refilled rather than replaced.
     */
    final ArrayList<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Appends each product as a flat run of strings: id, description, nine empty slots, the
     * one-time offer's formatted price, price in micros and currency plus one empty slot, then
     * title, name and type. Next comes the offer count, and for each offer its base plan id, offer
     * id, offer token, tag count, tags, phase count and six fields per pricing phase. A one-time
     * product with no offers takes 19 entries ending in "0"; a subscription with one untagged
     * single-phase offer takes 30. Synchronized because both responses share the buffer.
     */
    @Override
    public synchronized void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
        final boolean isRunning = (productRows != null); // a previous response already started the rows
        if (productRows == null) {
            productRows = new ArrayList<>();
            // Only the first response's code is recorded; the last response's own code and message
            // are used only while this stays 0.
            errorCode = result.getResponseCode();
        }
        productDetailsList.addAll(list);
        for (ProductDetails details : list) {
            ProductDetails.OneTimePurchaseOfferDetails otp = details.getOneTimePurchaseOfferDetails();
            List<ProductDetails.SubscriptionOfferDetails> subs = details.getSubscriptionOfferDetails();

            productRows.add(details.getProductId());
            productRows.add(details.getDescription());

            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);
            productRows.add(null);

            // InAppPurchase data
            productRows.add(otp != null ? otp.getFormattedPrice() : null);
            productRows.add(otp != null ? String.valueOf(otp.getPriceAmountMicros()) : null);
            productRows.add(otp != null ? otp.getPriceCurrencyCode() : null);
            productRows.add(null);

            productRows.add(details.getTitle());
            productRows.add(details.getName());
            productRows.add(details.getProductType());

            productRows.add(String.valueOf(subs != null ? subs.size() : 0));
            if (subs != null)
                for (ProductDetails.SubscriptionOfferDetails s : subs) {
                    productRows.add(s.getBasePlanId());
                    productRows.add(s.getOfferId());
                    productRows.add(s.getOfferToken());

                    productRows.add(String.valueOf(s.getOfferTags().size()));
                    productRows.addAll(s.getOfferTags());

                    productRows.add(String.valueOf(s.getPricingPhases().getPricingPhaseList().size()));
                    for (ProductDetails.PricingPhase p : s.getPricingPhases().getPricingPhaseList()) {
                        productRows.add(String.valueOf(p.getBillingCycleCount()));
                        productRows.add(p.getBillingPeriod());
                        productRows.add(p.getFormattedPrice());
                        productRows.add(String.valueOf(p.getPriceAmountMicros()));
                        productRows.add(p.getPriceCurrencyCode());

                        if (p.getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING)
                            productRows.add("FINITE_RECURRING");
                        else if (p.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING)
                            productRows.add("INFINITE_RECURRING");
                        else if (p.getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING)
                            productRows.add("NON_RECURRING");
                        else
                            productRows.add(null);
                    }
                }
        }
        // Reports once per round: on the second response, or on the first when no subscriptions
        // query was sent. If the first code is 3 and the second is 0, the activity receives 3 with
        // the billing-unavailable text.
        if (isRunning || !productQueryDone) { // second response, or no second query expected
            final String[] rowArray =  productRows.toArray(new String[0]);
            // Reset before posting so the next round starts fresh; the UI thread receives the
            // snapshot array.
            productRows = null;
            MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable () {
                public void run() {
                    MobileTogetherWorkingActivity.getInstance().applyOption(errorCode==0 ? result.getResponseCode() : errorCode, errorCode==0 ? resultMessage(result) : errorMessageForCode(errorCode), rowArray);
                }
            });
        }
    }

    /**
     * Receives the outcome of launchBillingFlow; a null or empty purchase list reaches the
     * activity as null.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable () {
            public void run() {
                MobileTogetherWorkingActivity.getInstance().handleControlEvent(result.getResponseCode(), resultMessage(result), purchasesToArray(list));
            }
        });
    }

    /**
     * Merges the in-app and subscriptions answers exactly as onProductDetailsResponse does, but
     * with the purchase buffer, code and pending flag.
     */
    @Override
    public synchronized void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
        final boolean isRunning = (purchaseRows != null); // a previous response already started the rows
        if (purchaseRows == null) {
            purchaseRows = new ArrayList<>();
            purchaseErrorCode = result.getResponseCode();
        }
        appendPurchases(list, purchaseRows);
        if (isRunning || !purchaseQueryPending) { // second response, or no second query expected
            final String[] rowArray = purchaseRows.toArray(new String[0]);
            purchaseRows = null;
            MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable () {
                public void run() {
                    MobileTogetherWorkingActivity.getInstance().setControlList(purchaseErrorCode==0 ? result.getResponseCode() : purchaseErrorCode, purchaseErrorCode==0 ? resultMessage(result) :errorMessageForCode(purchaseErrorCode), rowArray);
                }
            });
        }
    }

    /**
     * id[0] is the product id, id[2] and id[3] are optional account and profile ids, and id[4] is
     * an optional offer token; id[1] is not read here. A found product needs at least five
     * entries: a shorter array throws, the exception's message is reported and result stays ERROR.
     */
    void launchPurchase(String[] id, Activity activity) {
        String message = null;
        // Starts as ERROR so every path that never reaches launchBillingFlow reports a failure; a
        // successful launch reports nothing here, because its outcome arrives later through
        // onPurchasesUpdated.
        BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        if (id==null || id.length==0 || !isConnected())
            MobileTogetherWorkingActivity.getInstance().handleControlEvent(-1, errorMessageForCode(-1), null);
        else {
            try {
                ProductDetails details = null;
                // Only products cached by the last queryProducts can be found, and the first match
                // by id wins.
                for (ProductDetails s : productDetailsList)
                    if (s.getProductId().equals(id[0])) {
                        details = s;
                        break;
                    }

                if (details!=null) { // null if item doesn't exist
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    BillingFlowParams.ProductDetailsParams.Builder pb = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                    if (id[4] != null && !id[4].isEmpty())
                         pb.setOfferToken(id[4]);
                    productDetailsParamsList.add(pb.build());

                    BillingFlowParams.Builder bb = BillingFlowParams.newBuilder();
                    bb.setProductDetailsParamsList(productDetailsParamsList);
                    if (id[2] != null && !id[2].isEmpty())
                        bb.setObfuscatedAccountId(id[2]);
                    if (id[3] != null && !id[3].isEmpty())
                        bb.setObfuscatedProfileId(id[3]);

                    result = billingClient.launchBillingFlow(activity,  bb.build());
                } else
                    message = MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_unavailable);

            } catch (Exception e) {
                e.printStackTrace();
                message = e.getLocalizedMessage();
            }
            // The message is the item-unavailable text or the exception's message when one was
            // set; otherwise it is the result's debug message or the text mapped from its code.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                MobileTogetherWorkingActivity.getInstance().handleControlEvent(result.getResponseCode(), message==null ? resultMessage(result) : message, null);
        }
    }

    /**
     * acknowledged=true acknowledges the purchase and keeps it owned, while false consumes it; the
     * answer arrives in onAcknowledgePurchaseResponse or onConsumeResponse.
     */
    void finishPurchase(String purchaseToken, boolean acknowledged) {
        if (!isConnected())
            MobileTogetherWorkingActivity.getInstance().setControlValue(-1, errorMessageForCode(-1), null);
        else if (acknowledged) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
             billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
        else {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
             billingClient.consumeAsync(consumeParams, this);
        }
    }

    /**
     * Maps billing response codes to localized text; 0 (OK) gives null and any code not listed
     * gives "Unknown error". Where the default label sits among the cases does not affect
     * matching.
     */
    static String errorMessageForCode(int responseCode) {
        switch (responseCode) {
            case -1: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_disconnected);
            case 0: return null;
            case 1: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_user_canceled);
            case 2: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_unavailable);
            case 3: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_billing_unavailable);
            case 4: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_unavailable);
            case 5: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_developer_error);
            case 6: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_unknown_error);
            default: return "Unknown error";
            case 7: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_already_owned);
            case 8: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_item_not_owned);
            case -3: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_service_timeout);
            case -2: return  MobileTogetherActivityBase.getResourceString(R.string.inapp_error_feature_not_supported);
            case 12: return MobileTogetherActivityBase.getResourceString(R.string.inapp_error_network);
        }
    }

    /**
     * Prefers the service's debug message; when that is empty the code's mapped text is used, and
     * a null result is treated as the ERROR code.
     */
    static String resultMessage(BillingResult result) {
        return result==null ? errorMessageForCode(BillingClient.BillingResponseCode.ERROR) : result.getDebugMessage().isEmpty() ? errorMessageForCode(result.getResponseCode()) : result.getDebugMessage();
    }

    /**
     * Each purchase adds its product count, its product ids, then twelve fields: order id,
     * original JSON, package, state name, time, token, signature, acknowledged, auto-renewing,
     * quantity, account id and profile id, with missing ids written as empty strings. A purchase
     * of one product gives 14 entries; a null or empty list adds nothing.
     */
    private void appendPurchases(List<Purchase> list, ArrayList<String> array) {
        if (list == null || list.size() == 0)
            return;
        for (Purchase p : list) {
            AccountIdentifiers ids = p.getAccountIdentifiers();
            String a = ids != null ? ids.getObfuscatedAccountId() : null;
            String pr = ids != null ? ids.getObfuscatedProfileId() : null;
            List<String> products = p.getProducts();

            array.add(String.valueOf(products.size()));
            array.addAll(products);

            array.add(p.getOrderId());
            array.add(p.getOriginalJson());
            array.add(p.getPackageName());
            array.add(purchaseStateName(p.getPurchaseState()));
            array.add(String.valueOf(p.getPurchaseTime()));
            array.add(p.getPurchaseToken());
            array.add(p.getSignature());
            array.add(String.valueOf(p.isAcknowledged()));
            array.add(String.valueOf(p.isAutoRenewing()));
            array.add(String.valueOf(p.getQuantity()));
            array.add(a != null ? a : "");
            array.add(pr != null ? pr : "");
        }
    }

    /**
     * Returns null instead of an empty array when there are no purchases.
     */
    private String[] purchasesToArray(List<Purchase> list) {
         if (list==null || list.size()==0)
             return null;

         ArrayList<String> array = new ArrayList<>();
         appendPurchases(list, array);
         return array.toArray(new String[0]);
     }

    /**
     * Any state other than pending or purchased maps to "UNSPECIFIED".
     */
    private String purchaseStateName(int state) {
        switch (state) {
            case Purchase.PurchaseState.PENDING: return "PENDING";
            case Purchase.PurchaseState.PURCHASED: return "PURCHASED";
        }
        return "UNSPECIFIED";
    }
}
