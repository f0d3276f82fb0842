/*
 * Drives a Google Play purchase for the game and reconciles purchases that were left
 * unacknowledged. A purchase starts in queryFlowSdkProductDetails, which asks the SDK server to
 * create an order and returns the store product id, order id and product type. On success,
 * querySdkOrderHandler calls doGooglePay, which connects if needed, queries product details and
 * launches the billing flow tagged with "userId|orderId". Purchase updates pass through
 * handlePurchase and notifyPaySucc for server-side receipt verification; verified in-app purchases
 * are then consumed. The singleton's fields carry this state between the asynchronous callbacks,
 * and init must run first because the BillingClient is built from the stored activity.
 */
package com.quanetra.plugin.flowsdkoversea.google;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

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
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener,
                                    ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    /**
     * Created lazily on the first getInstance call, and shared by every caller after that.
     */
    private static GooglePay instance = null;
    /**
     * Set by init. It is the context for building the BillingClient and the host activity for the
     * purchase sheet.
     */
    private Activity mActivity;
    private BillingClient billingClient;
    /**
     * Set true only by a successful onBillingSetupFinished and cleared on disconnect. It decides
     * whether doGooglePay and doCheck must connect first.
     */
    private boolean isConnected = false;
    /**
     * True from doGooglePay until payFinish. After a connection completes, it tells
     * onBillingSetupFinished whether to continue a buy or to scan for leftover purchases.
     */
    private boolean isBuy = false;
    /**
     * doCheck does nothing until init has run.
     */
    private boolean isInit = false;

    /**
     * gProductId and gOrderId are the game's own ids. They are returned unchanged to the game
     * callback in payFinish.
     */
    private String gProductId;
    private String gOrderId;
    private String sdkProductId;
    private String sdkOrderId;
    /**
     * True when the server reports product_type 2. It selects the SUBS product type and the
     * offer-token path, and it suppresses consumption; the verify response rewrites it.
     */
    private boolean isProductSubs;

    public static GooglePay getInstance() {
        if (instance == null) {
            instance = new GooglePay();
        }
        return  instance;
    }

    /**
     * Built once with this object as the purchases listener. It reads mActivity, so it only works
     * after init has stored an activity.
     */
    private BillingClient getBillingClient() {
        if (this.billingClient == null) {
            this.billingClient = BillingClient.newBuilder(this.mActivity)
                                .setListener(this)
                                .enablePendingPurchases()
                                .build();
        }
        return this.billingClient;
    }

    public void init(Activity activity) {
        this.isInit = true;
        this.mActivity = activity;
        getBillingClient();
    }

    /**
     * The user id and game id go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before any request is sent. spec_param is the notify URL as a JSON
     * string nested inside the body.
     */
    public void queryFlowSdkProductDetails(String productId, String orderId, String extend, String notifyUrl) {
        gProductId = productId;
        gOrderId = orderId;
        JSONObject extra = new JSONObject();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("access_token", FlowLogin.getInstance().getUserToken());
            jsonBody.put("sdk_user_id", Integer.parseInt(FlowLogin.getInstance().getUserId()));
            jsonBody.put("game_id", Integer.parseInt(Flow.getInstance().getGameId()));
            jsonBody.put("product_id", productId);
            jsonBody.put("pay_channel_id", this.getPayChannel());
            jsonBody.put("extra_param", extend);
            extra.put("notify_url", notifyUrl);
            jsonBody.put("spec_param", extra.toString());
        } catch (JSONException error) {
            ClientTools.HandleJSONException(error);
        }
        NetUtils.doPostWithRetry(NetUtils.getOrderInfoUrl(), jsonBody.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String data) {
                ClientTools.FLog("get order info succ", data);
                JSONObject dataJsonObj = null;
                String code = null;
                String msg = null;
                try {
                    dataJsonObj = new JSONObject(data);
                    code = dataJsonObj.get("code").toString();
                    msg = dataJsonObj.get("msg").toString();
                    // The store product id sits at data.channel.google.product_id, while order_id
                    // and product_type sit directly under data.
                    sdkProductId = dataJsonObj.getJSONObject("data").getJSONObject("channel").getJSONObject("google").get("product_id").toString();
                    sdkOrderId = dataJsonObj.getJSONObject("data").get("order_id").toString();
                    String product_type = dataJsonObj.getJSONObject("data").get("product_type").toString();
                    isProductSubs = (Integer.parseInt(product_type) == 2);
                } catch (JSONException error) {
                    ClientTools.HandleJSONException(error);
                }

                // The outcome is posted to querySdkOrderHandler, so the purchase continues on that
                // handler's thread rather than on the network callback. A non-zero server code is
                // also reported to the game with that code parsed as an int.
                if (code.equals("0")) {
                    Message message = new Message();
                    message.what = 1;
                    querySdkOrderHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 2;
                    querySdkOrderHandler.sendMessage(message);
                    payFinish(false, Integer.parseInt(code), msg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ClientTools.FLog("get order info fail", String.format("code:%s, msg:%s", code, msg));
                payFinish(false, code, msg);
            }
        });
    }

    /**
     * isBuy is set before connecting, so if a connection is needed, onBillingSetupFinished resumes
     * with the product query instead of the purchase scan.
     */
    public void doGooglePay() {
        this.isBuy = true;
        if (!this.isConnected) {
            doConnect();
            return;
        }

        // step1: get product details
        this.queryProductDetailsAsync();
    }

    /**
     * With isBuy false, a connection started here ends in queryPurchaseAsyc through
     * onBillingSetupFinished.
     */
    public void doCheck() {
        if (!this.isInit) {
            return;
        }

        if (!this.isConnected) {
            doConnect();
            return;
        }

        // look for purchases that are not acknowledged yet
        this.queryPurchaseAsyc();
    }

    public void doConnect() {
        this.getBillingClient().startConnection(this);
    }

    // step1: get product details
    public void queryProductDetailsAsync() {
        ClientTools.FLog("queryProductDetailsAsync", "begin query product details");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(this.sdkProductId)
                .setProductType(isProductSubs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        this.getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    public void queryPurchaseAsyc() {
        // Only in-app products are listed, so subscriptions are not revisited by this scan.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        this.getBillingClient().queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (list != null && list.size() > 0) {
                        for (Purchase purchase : list) {
                            ClientTools.FLog("queryPurchaseAsyc with purchase item", purchase.toString());
                            // Acknowledged purchases are skipped. Each remaining purchase goes
                            // through the same uid check, server verification and consumption as a
                            // fresh purchase.
                            if (!purchase.isAcknowledged()) {
                                handlePurchase(purchase);
                            }
                        }
                    } else {
                        // clear done here
                        ClientTools.FLog("queryPurchaseAsyc finish", "item clear");
                        Flow.getInstance().uploadLog("pay_event", "info", "queryPurchaseAsync finish", "item clear", getPayChannel());
                    }
                } else {
                    ClientTools.FLog("queryPurchaseAsyc failed",
                            String.format("code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    Flow.getInstance().uploadLog("pay_event",
                            "info",
                            "query product fail",
                            String.format("code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()),
                            getPayChannel());
                }
            }
        });
    }

    // step2: start buy
    public void launchBillingFlow(ProductDetails productDetails) {
        ClientTools.FLog("launchBillingFlow", String.format("get product details:%s", productDetails.toString()));
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if (isProductSubs) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            String offerToken = (offerDetails != null && !offerDetails.isEmpty())
                    ? offerDetails.get(0).getOfferToken() : String.valueOf(offerDetails);
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            );
        } else {
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            );
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(String.format("%s|%s", FlowLogin.getInstance().getUserId(), this.sdkOrderId))
                .build();
        BillingResult billingResult = this.getBillingClient().launchBillingFlow(this.mActivity, billingFlowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ClientTools.FLog("pay", "launchBillingFlow succ, start purchase");
        } else {
            ClientTools.FLog("pay", "launchBillingFlow fail");
            Flow.getInstance().uploadLog("pay_event",
                    "warn",
                    "launchBillingFlow fail",
                    null,
                    getPayChannel());
        }
    }

    // step3: get purchase receipt
    public void handlePurchase(Purchase purchase) {
        ClientTools.FLog("handlePurchase with purchase list", purchase.toString());
        String payToken = purchase.getPurchaseToken();
        String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        String payedSdkUid = obfuscatedAccountId.split("\\|")[0];
        String paySdkOrderId = obfuscatedAccountId.split("\\|")[1];
        String productId = purchase.getProducts().get(0);
        // A purchase made under a different user than the one now logged in is only logged, so it
        // stays unacknowledged and a later queryPurchaseAsyc scan meets it again.
        if (FlowLogin.getInstance().getUserId().equals(payedSdkUid)) {
            ClientTools.FLog("sdk uid match, notifyPaySucc with",
                    String.format("obfuscatedAccountId:%s, payedSdkUid:%s, paySdkOrderId:%s, product_id:%s",
                            obfuscatedAccountId, payedSdkUid, paySdkOrderId, productId));
            notifyPaySucc(payToken, productId, paySdkOrderId);
        } else {
            Flow.getInstance().uploadLog("pay_event",
                    "warn",
                    "sdk uid no match",
                    payedSdkUid + "|" + FlowLogin.getInstance().getUserId(),
                    getPayChannel());
        }
    }

    // step4: verify the receipt with the sdk server
    public void notifyPaySucc(String payToken, String productId, String orderId) {
        JSONObject jsonBody = new JSONObject();
        JSONObject extra = new JSONObject();
        try {
            jsonBody.put("access_token", FlowLogin.getInstance().getUserToken());
            jsonBody.put("sdk_user_id", Integer.parseInt(FlowLogin.getInstance().getUserId()));
            jsonBody.put("pay_channel_id", this.getPayChannel());
            jsonBody.put("receipt", payToken);
            jsonBody.put("order_id", Long.parseLong(orderId));
            extra.put("product_id", productId);
            extra.put("package_name", Flow.getInstance().getMainActivity().getPackageName());
            jsonBody.put("extra", extra.toString());
        } catch (JSONException error) {
            ClientTools.HandleJSONException(error);
        }
        NetUtils.doPostWithRetry(NetUtils.getVerifyReceiptUrl(), jsonBody.toString(), new NetUtils.NetCallback() {
            @Override
            public void onSuccess(String data) {
                ClientTools.FLog("verify receipt succ", data);
                JSONObject dataJsonObject = null;
                String code = null;
                String receipt = null;
                try {
                    dataJsonObject = new JSONObject(data);
                    code = dataJsonObject.get("code").toString();
                    dataJsonObject.get("msg").toString();
                    String product_type = dataJsonObject.getJSONObject("data").get("product_type").toString();
                    isProductSubs = (Integer.parseInt(product_type) == 2);
                    receipt = dataJsonObject.getJSONObject("data").get("receipt").toString();
                } catch (JSONException error) {
                    ClientTools.HandleJSONException(error);
                }

                // On code 0, success is reported to the game before consumption. Consumption
                // happens only for in-app products, and only when the receipt the server echoes
                // equals the token that was sent.
                if (code.equals("0")) {
                    // if is consume flag, do consume when code is 0
                    payFinish(true, 0, null);
                    if (!isProductSubs) {
                        if (receipt.equals(payToken)) {
                            Message message = new Message();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("payToken", receipt);
                            message.setData(bundle);
                            notifyPaySHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 3;
                            notifyPaySHandler.sendMessage(message);
                            ClientTools.FLog("verify receipt fail", "paytoken no match");
                            payFinish(false, -1, Flow.getInstance().getMainActivity().getResources().getString(R.string.pay_sdk_token_no_match));
                        }
                    }
                } else if (code.equals("20016")) {
                    ClientTools.FLog("verify receipt", "product already used");
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("payToken", payToken);
                    message.setData(bundle);
                    notifyPaySHandler.sendMessage(message);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ClientTools.FLog("verify receipt fail", String.format("code:%s, msg:%s", code, msg));
            }
        });
    }

    // handles the result of the sdk order query
    private Handler querySdkOrderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // An empty store product id stops the purchase here and reports a failure with
                    // a localized message, instead of querying Play for an empty id.
                    if (!TextUtils.isEmpty(sdkProductId)) {
                        doGooglePay();
                    } else {
                        ClientTools.FLog("do google pay", "sdkProductId is empty");
                        payFinish(false, -1, Flow.getInstance().getMainActivity().getResources().getString(R.string.pay_sdk_productId_null));
                        Flow.getInstance().uploadLog("pay_event",
                                "warn",
                                "sdk product empty",
                                GooglePay.this.sdkProductId,
                                getPayChannel());
                    }
                    break;
                case 2:
                    Flow.getInstance().uploadLog("pay_event",
                            "warn",
                            "query sdk product fail",
                            GooglePay.this.sdkProductId,
                            getPayChannel());
                    break;
                default:
                    break;
            }
        }
    };

    // handles the result of the receipt verification
    private Handler notifyPaySHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String payToken = msg.getData().getString("payToken");
                    // only INAPP type
                    consumePurchase(payToken);
                    break;
                case 2:
                    break;
                case 3:
                    Flow.getInstance().uploadLog("pay_event",
                            "info",
                            "verify fail",
                            "paytoken no match",
                            getPayChannel());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Clearing isBuy means the next connection will scan for leftover purchases rather than start
     * a buy. The game gets back its own order and product ids, not the server ones.
     */
    public void payFinish(boolean isSucc, int code, String msg) {
        this.isBuy = false;
        if (isSucc) {
            Flow.getInstance().getCpCallback().PaySuccess(gOrderId, gProductId);
        } else {
            Flow.getInstance().getCpCallback().PayFail(code, msg, gOrderId);
        }
    }

    // In-app consume
    public void consumePurchase(String token) {
        ClientTools.FLog("consumePurchase", "token: " + token);
        Flow.getInstance().uploadLog("pay_event", "info", "do consume", token, getPayChannel());
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
        this.getBillingClient().consumeAsync(consumeParams, this);
    }

    /**
     * Only subscriptions in the PURCHASED state that are not yet acknowledged are acknowledged, so
     * pending or already handled ones are skipped. The result comes back in
     * onAcknowledgePurchaseResponse.
     */
    public void consumeSubsPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        ClientTools.FLog("consumeSubsPurchase", purchase.toString());
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).
                    build();
            this.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    // setup billing client callback
    @Override
    public void onBillingServiceDisconnected() {
        // Only the flag is cleared; the next doGooglePay or doCheck call reconnects.
        this.isConnected = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On success, this continues whichever action was waiting on the connection, as chosen by
        // isBuy. On failure, the billing code and message are passed to payFinish whichever action
        // started the connection.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            this.isConnected = true;
            ClientTools.FLog("pay", "client is ready");
            Flow.getInstance().uploadLog("pay_event", "info", "pay client set succ", null, getPayChannel());
            if (isBuy) {
                this.queryProductDetailsAsync();
            } else {
                this.queryPurchaseAsyc();
            }

        } else {
            payFinish(false, billingResult.getResponseCode(), billingResult.getDebugMessage());
            ClientTools.FLog("onBillingSetupFinished", String.format("client not ready code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            Flow.getInstance().uploadLog("pay_event", "warn", "pay client set fail", String.format("code:%s,msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()), getPayChannel());
        }
    }

    // PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated (BillingResult billingResult, List<Purchase> purchases) {
        ClientTools.FLog("code: " + billingResult.getResponseCode(), "msg: " + billingResult.getDebugMessage());
        // An OK result sends each purchase through handlePurchase. A cancel is reported with its
        // own localized message, and any other code is passed to the game as the failure code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            ClientTools.FLog("onPurchasesUpdated", "callback user canceled");
            payFinish(false, BillingClient.BillingResponseCode.USER_CANCELED, this.mActivity.getResources().getString(R.string.pay_cancel));
            Flow.getInstance().uploadLog("pay_event",
                    "info",
                    "pay callback cancel",
                    this.sdkProductId,
                    getPayChannel());
        } else {
            ClientTools.FLog("onPurchasesUpdated", String.format("other error code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            payFinish(false, billingResult.getResponseCode(), billingResult.getDebugMessage());
            Flow.getInstance().uploadLog("pay_event", "warn", "pay callback fail", String.format("code:%s,msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()), getPayChannel());
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Each returned product is compared with sdkProductId; only a match launches the
            // billing flow, and a mismatch is only logged.
            for (ProductDetails productDetails : productDetailsList) {
                if (productDetails.getProductId().equals(this.sdkProductId)) {
                    Flow.getInstance().uploadLog("pay_event", "info", "query product succ", sdkProductId, getPayChannel());
                    launchBillingFlow(productDetails);
                } else {
                    ClientTools.FLog("onProductDetailsResponse", String.format("product not found:%s", this.sdkProductId));
                    Flow.getInstance().uploadLog("pay_event", "warn", "query product fail", String.format("product not found:%s", this.sdkProductId), getPayChannel());
                }
            }
        } else {
            ClientTools.FLog("onProductDetailsResponse", String.format("get result code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            payFinish(false, billingResult.getResponseCode(), billingResult.getDebugMessage());
            Flow.getInstance().uploadLog("pay_event", "warn", "query product fail", String.format("code:%s,msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()), getPayChannel());
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // A consume result is only logged; the game was already told about the purchase in
        // notifyPaySucc.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ClientTools.FLog("onConsumeResponse succ", purchaseToken);
            Flow.getInstance().uploadLog("pay_event", "info", "in app consume succ", null, getPayChannel());
        } else {
            ClientTools.FLog("onConsumeResponse fail", String.format("code:%s, token:%s", billingResult.getResponseCode(), purchaseToken));
            Flow.getInstance().uploadLog("pay_event", "warn", "in app consume fail", String.format("code:%s,msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()), getPayChannel());
        }
    }

    // Subscription callback
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // An acknowledgement result is only logged and does not reach the game callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ClientTools.FLog("onConsumeSubsResponse", "succ");
            Flow.getInstance().uploadLog("pay_event", "info", "subs consume succ", null, getPayChannel());
        } else {
            ClientTools.FLog("onConsumeResponse fail", String.format("code:%s, token:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            Flow.getInstance().uploadLog("pay_event", "warn", "subs consume fail", String.format("code:%s,msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage()), getPayChannel());
        }
    }

    /**
     * The channel id is looked up by the name "google" on each call and sent with every order,
     * verification and log entry.
     */
    private int getPayChannel() {
        return Flow.getInstance().getPayChannelIdByName("google");
    }
}
