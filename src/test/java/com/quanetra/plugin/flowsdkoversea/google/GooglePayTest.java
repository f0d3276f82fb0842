/*
 * Robolectric tests of paying and role-event reporting through the bridge, with
 * ShadowBillingClient standing as the store and SdkServer recording orders, receipt checks, role
 * uploads and logs. A pay goes from a server order to the billing flow, then to receipt
 * verification, and for in-app items to a consume, and the game hears the outcome through
 * NotifyPayResult. To test recovery, helpers create a purchase with a separate BillingClient, so
 * the store holds a paid but unverified purchase that the SDK finds later on enterGame. Other
 * helpers list what the store still holds open and count the SDK's own log uploads by message,
 * which is the only way some steps can be seen.
 */
package com.quanetra.plugin.flowsdkoversea.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.ShadowBillingClient;
import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.oceansdk.OData;
import com.quanetra.sdkserver.SdkServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 9 (sdkPay) and 10 (sdkSendPlayerInfo) from the bridge, and GooglePay's branches; the paid store is the tests' shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingClient.class, instrumentedPackages = "com.android.billingclient.api")
public class GooglePayTest extends SdkTestBase {
    /**
     * Set only by tests that need the server uid for account ids and checks.
     */
    private long uid;

    @Before
    public void unpaidEmptyStore() {
        // The shadow keeps static state between tests, so each one starts from its reset state;
        // the first pay test relies on that state answering unpaid.
        ShadowBillingClient.reset();
    }

    private void pay(String productId, String openOrderId) {
        OData.PayInfoData data = new OData.PayInfoData();
        // extra comes back as the order's extra_param, and the callback URL as notify_url inside
        // spec_param.
        data.SetData("product_id", productId);
        data.SetData("open_order_id", openOrderId);
        data.SetData("extra", "role-7");
        data.SetData("pay_call_back_url", "https://game.example/notify");
        data.SetData("product_type", "1");
        bonjour.sdkPay(data);
    }

    private static JSONObject payResult() throws Exception {
        return new JSONObject(awaitMessage("NotifyPayResult"));
    }

    /** Purchases the store still holds open (neither consumed nor acknowledged), as a new client sees them. */
    private List<Purchase> openPurchases(String type) {
        List<Purchase> open = new ArrayList<>();
        // A one-element array lets the callback set a flag that the enclosing method can then
        // read.
        boolean[] done = new boolean[1];
        // No purchase list is passed because this client only queries and never launches a billing
        // flow.
        BillingClient store = storeClient(null);
        // A fresh client sees what the store holds, independent of the SDK's own client.
        store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (r, list) -> {
            open.addAll(list);
            done[0] = true;
        });
        idleUntil(() -> done[0]);
        return open;
    }

    /** A purchase paid at the store that the game never got to verify (it closed at once). */
    private Purchase unverifiedPurchase(String productId, String accountId) {
        List<Purchase> bought = new ArrayList<>();
        BillingClient store = storeClient(bought);
        // Paid is switched on only for this flow and off again afterwards, so the SDK's own later
        // pays still go unpaid.
        ShadowBillingClient.setPaid(true);
        // The billing flow is launched from inside the details callback because it needs the
        // ProductDetails that callback delivers.
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (r, details) -> store.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
                                .newBuilder().setProductDetails(details.get(0)).build()))
                        .setObfuscatedAccountId(accountId).build()));
        // The purchase arrives through the listener given to storeClient.
        idleUntil(() -> !bought.isEmpty());
        ShadowBillingClient.setPaid(false);
        return bought.get(0);
    }

    private BillingClient storeClient(List<Purchase> bought) {
        BillingClient store = BillingClient.newBuilder(activity).setListener((r, list) -> bought.addAll(list))
                .enablePendingPurchases().build();
        boolean[] ready = new boolean[1];
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                ready[0] = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Each query and flow waits for setup, since calls on an unconnected client would not
        // reach the store.
        idleUntil(() -> ready[0]);
        return store;
    }

    /** An order the server made for a pay the player closed unpaid. */
    private String cancelledOrder(String productId) throws Exception {
        // Since the store is unpaid here, the pay ends with a result, but the server has already
        // created an order whose id the recovery tests reuse.
        pay(productId, "cancelled");
        idleUntil(() -> !messages("NotifyPayResult").isEmpty());
        return serverOrderId();
    }

    private String serverOrderId() throws Exception {
        // The id is read from the last order response, under data.order_id.
        return new JSONObject(server.last("/api/v1/order").response).getJSONObject("data").getString("order_id");
    }

    /** How many pay/error logs with this message the server got. */
    private int logsSaying(String message) {
        int n = 0;
        for (SdkServer.Received r : server.received("/api/v1/log_upload")) {
            // This is a substring match on the serialized body, so the message must appear exactly
            // as the SDK writes it.
            n += r.body.contains("\"message\":\"" + message + "\"") ? 1 : 0;
        }
        return n;
    }

    private void setRole() {
        // These fields are copied into every role upload, as the role test checks.
        bonjour.userInfo.SetData("role_id", "r-42");
        bonjour.userInfo.SetData("role_name", "Ayla");
        bonjour.userInfo.SetData("role_level", "17");
        bonjour.userInfo.SetData("server_id", "s3");
        bonjour.userInfo.SetData("region", "EU");
    }

    // The store answers unpaid, so the player leaves the purchase screen without paying.
    @Test
    public void payOrdersAtTheServerAndReportsTheUnpaidPurchase() throws Exception {
        launchAndInit();
        uid = Long.parseLong(login("payer@example.com"));
        pay("gem_100", "game-order-1");

        JSONObject result = payResult();
        assertEquals("false", result.getString("pay_result"));
        // An unpaid store result gives code 1 and the cancel reason, and no receipt check follows.
        assertEquals("1", result.getString("pay_result_code"));
        assertEquals("Payment canceled.", result.getString("pay_result_reason"));
        JSONObject order = server.last("/api/v1/order").json();
        assertEquals("gem_100", order.getString("product_id"));
        assertEquals(uid, order.getLong("sdk_user_id"));
        assertEquals(1001, order.getInt("game_id"));
        assertEquals(19, order.getInt("pay_channel_id"));
        assertEquals("role-7", order.getString("extra_param"));
        assertEquals("https://game.example/notify", new JSONObject(order.getString("spec_param")).getString("notify_url"));
        assertTrue(server.received("/api/v1/pay/verify_receipt").isEmpty());
    }

    // Each role event is uploaded; enterGame also verifies and consumes an open purchase.
    @Test
    public void playerInfoUploadsTheRoleAndEnterGameRecoversAnOpenPurchase() throws Exception {
        launchAndInit();
        uid = Long.parseLong(login("player@example.com"));
        String orderId = cancelledOrder("gem_100");
        // The account id joins the uid and the server order id with a bar; recovery compares the
        // uid part with the logged-in player.
        Purchase open = unverifiedPurchase("gem_100", uid + "|" + orderId);
        setRole();

        bonjour.sdkSendPlayerInfo("createRole");
        bonjour.sdkSendPlayerInfo("enterGame");
        bonjour.sdkSendPlayerInfo("showExit");

        idleUntil(() -> server.received("/api/v1/roleinfo/upload").size() == 3);
        // each upload has its own thread, so they may arrive in any order
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSONObject role = server.received("/api/v1/roleinfo/upload").get(i).json();
            types.add(role.getInt("event_type"));
            assertEquals("r-42", role.getString("role_id"));
            assertEquals("Ayla", role.getString("role_name"));
            assertEquals(17, role.getInt("role_level"));
            assertEquals("s3", role.getString("server_id"));
            assertEquals("EU", role.getString("region"));
            assertEquals(uid, role.getLong("sdk_user_id"));
            assertTrue(server.received("/api/v1/roleinfo/upload").get(i).response.contains("\"code\":0"));
        }
        Collections.sort(types);
        // The three events map to types 1 to 3, compared after sorting because uploads arrive in
        // any order.
        assertEquals(Arrays.asList(1, 2, 3), types);
        // The consume happens after verification and shows only in the log, so the test waits for
        // that log before checking the store.
        idleUntil(() -> logsSaying("in app consume succ") == 1);
        assertTrue(openPurchases(BillingClient.ProductType.INAPP).isEmpty());
        JSONObject verify = server.last("/api/v1/pay/verify_receipt").json();
        assertEquals(open.getPurchaseToken(), verify.getString("receipt"));
        assertEquals(orderId, verify.getString("order_id"));
        // Result 0 is the cancelled pay and result 1 the recovered purchase.
        assertEquals("true", new JSONObject(messages("NotifyPayResult").get(1)).getString("pay_result"));
    }

    // The only paid path: verified, then an in-app item is consumed; a subscription stays open.
    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        server.setProduct("gem_100", "com.game.gem100", 1);
        // The last argument sets the product kind: gem_100 is consumed after payment and vip_month
        // stays open, matching the in-app and subscription checks below.
        server.setProduct("vip_month", "com.game.vip", 2);
        launchAndInit();
        login("rich@example.com");
        ShadowBillingClient.setPaid(true);

        pay("gem_100", "game-order-2");
        JSONObject result = payResult();
        assertEquals("true", result.getString("pay_result"));
        assertEquals("game-order-2", result.getString("open_order_id"));
        assertEquals("gem_100", result.getString("product_id"));
        JSONObject verify = server.last("/api/v1/pay/verify_receipt").json();
        assertEquals(serverOrderId(), verify.getString("order_id"));
        // The verify request carries the store's product id inside extra, not the game's.
        assertEquals("com.game.gem100", new JSONObject(verify.getString("extra")).getString("product_id"));
        idleUntil(() -> logsSaying("in app consume succ") == 1);
        assertTrue(openPurchases(BillingClient.ProductType.INAPP).isEmpty());

        pay("vip_month", "game-order-3");
        idleUntil(() -> messages("NotifyPayResult").size() == 2);
        result = payResult();
        assertEquals("true", result.getString("pay_result"));
        assertEquals("vip_month", result.getString("product_id"));
        // A subscription is reported paid but not consumed, so exactly one stays open.
        assertEquals(1, openPurchases(BillingClient.ProductType.SUBS).size());
    }

    // Two checks at once (enterGame sent twice) verify one purchase twice: the server answers the
    // second with 20016; that one is consumed too but gives the game no second result.
    @Test
    public void usedReceiptIsConsumedWithoutASecondResult() throws Exception {
        launchAndInit();
        uid = Long.parseLong(login("twice@example.com"));
        String orderId = cancelledOrder("gem_100");
        Purchase open = unverifiedPurchase("gem_100", uid + "|" + orderId);
        setRole();

        bonjour.sdkSendPlayerInfo("enterGame");
        bonjour.sdkSendPlayerInfo("enterGame");

        // Both checks reach the consume step, so the wait is on two consume logs rather than on
        // results.
        idleUntil(() -> logsSaying("do consume") == 2);
        int used = 0;
        for (SdkServer.Received verify : server.received("/api/v1/pay/verify_receipt")) {
            assertEquals(open.getPurchaseToken(), verify.json().getString("receipt"));
            used += verify.response.contains("\"code\":" + SdkServer.RECEIPT_USED) ? 1 : 0;
        }
        assertEquals(1, used);
        assertTrue(openPurchases(BillingClient.ProductType.INAPP).isEmpty());
        // Two results in total: the cancelled pay and one for the recovered purchase, with nothing
        // for the 20016 answer.
        assertEquals(2, messages("NotifyPayResult").size());
        assertEquals("true", payResult().getString("pay_result"));
    }

    // An order answer that ends the pay before billing: an error code, or no Google product id.
    @Test
    public void orderErrorsFailThePayWithTheirCode() throws Exception {
        // An empty store product id makes the order unusable, and the pay fails with -1 before
        // billing starts.
        server.setProduct("gem_0", "", 1);
        launchAndInit();
        login("broke@example.com");
        ShadowBillingClient.setPaid(true);

        pay("gem_0", "game-order-4");
        JSONObject result = payResult();
        assertEquals("false", result.getString("pay_result"));
        assertEquals("-1", result.getString("pay_result_code"));
        assertEquals("The product id is missing.", result.getString("pay_result_reason"));

        server.killToken(FlowLogin.getInstance().getUserToken());
        pay("gem_100", "game-order-5");
        idleUntil(() -> messages("NotifyPayResult").size() == 2);
        result = payResult();
        assertEquals("false", result.getString("pay_result"));
        // A dead token fails the order at the server, and its code is passed to the game as the
        // result code.
        assertEquals(String.valueOf(SdkServer.TOKEN_INVALID), result.getString("pay_result_code"));
        assertTrue(openPurchases(BillingClient.ProductType.INAPP).isEmpty());
        assertTrue(server.received("/api/v1/pay/verify_receipt").isEmpty());
    }

    // Role events need a login: nothing is uploaded or checked, and a purchase made by another
    // player is left open for that player.
    @Test
    public void roleEventsAndRecoveryNeedTheLoggedInPlayer() throws Exception {
        launchAndInit();
        // The uid part belongs to no logged-in player, and the test makes this purchase before any
        // login.
        Purchase other = unverifiedPurchase("gem_100", "999999|7000000001");
        setRole();
        bonjour.sdkSendPlayerInfo("createRole");
        bonjour.sdkSendPlayerInfo("enterGame");
        // Before login each of the two events logs instead of uploading.
        idleUntil(() -> logsSaying("do upload with no sdk token") == 2);

        login("other@example.com");
        bonjour.sdkSendPlayerInfo("enterGame");
        idleUntil(() -> server.received("/api/v1/roleinfo/upload").size() == 1);
        // After login the upload goes through, but recovery logs the uid mismatch and skips
        // verification, leaving the purchase open.
        idleUntil(() -> logsSaying("sdk uid no match") == 1);
        assertTrue(server.received("/api/v1/pay/verify_receipt").isEmpty());
        assertEquals(other.getPurchaseToken(), openPurchases(BillingClient.ProductType.INAPP).get(0).getPurchaseToken());
        assertTrue(messages("NotifyPayResult").isEmpty());
    }
}
