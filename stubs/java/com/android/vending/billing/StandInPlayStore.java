package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service and its purchase screen, bound by the start and by
 * the tests. It keeps the purchases this device owns, signed with a key of its own, and answers
 * unpaid: a buy comes back cancelled by the user and nothing is owned. Only a test's own call to
 * setSelling(true) makes it sell; then the item bought is owned until it is consumed.
 */
public class StandInPlayStore extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private final Context context;
    private final PrivateKey key;
    // sku -> {purchase JSON, signature, purchase token}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean selling;
    private String buyPackage, buySku, buyPayload;
    private int orders;

    public StandInPlayStore(Context context) throws GeneralSecurityException {
        this.context = context;
        // Signs with a key made for each instance, so signatures verify only against that key's
        // public half and never against the app's own Play license key, which the Play Store uses.
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    }

    public void setSelling(boolean selling) {
        this.selling = selling;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (owned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 7);
            return reply;
        }
        buyPackage = packageName;
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** What the purchase screen hands back for the last buy intent. */
    public ActivityResult answerPurchase() throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!selling || buySku == null) {
            return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "order." + ++orders).put("packageName", buyPackage)
                .put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(buySku, new String[] {json, signature, token});
        buySku = null;
        return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores type and continuationToken and returns every owned item in one reply with no
        // INAPP_CONTINUATION_TOKEN; the Play Store splits long lists and gives that token for the
        // next page.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
