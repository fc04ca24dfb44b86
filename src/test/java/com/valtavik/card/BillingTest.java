/*
 * Drives the payment call, function 2, through CardActivity against Host's store. Each test checks
 * both the reply line the game receives and what the store still lists as owned. Whether a store
 * is registered, and whether it sells, picks the path under test.
 */
package com.valtavik.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The first parameter, srv-77, comes back as the purchase's developerPayload in the paid test.
     */
    private static final String PAY = "{\"functionName\":2,\"params\":[\"srv-77\",1]}";

    @Before
    public void plant() {
        Host.plantDevice();
    }

    /**
     * A reply line is the function number, a space, then JSON, so substring(2) drops the 2 and the
     * space.
     */
    private JSONObject paymentReply() throws Exception {
        String line = Host.lastSent();
        assertTrue(line, line.startsWith("2 "));
        return new JSONObject(line.substring(2));
    }

    /**
     * Lists the skus the store still reports owned; an empty list after a payment means the
     * purchase was consumed.
     */
    private List<String> owned() {
        return Host.store.getPurchases(3, "com.valtavik.card", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void unpaidStoreCancelsThePaymentAndNothingIsOwned() throws Exception {
        Host.registerStore();
        CardActivity activity = Host.launch().get();
        Host.callOut(activity, PAY);
        // Without setSelling the buy screen is still answered, but the game gets result 1 and
        // nothing stays owned.
        assertNotNull(Host.answerPurchase(activity));
        assertEquals(1, paymentReply().getInt("result"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndItsTokenAndSignatureReachTheGame() throws Exception {
        Host.registerStore();
        Host.store.setSelling(true);
        CardActivity activity = Host.launch().get();
        Host.callOut(activity, PAY);
        Intent paid = Host.answerPurchase(activity).getResultData();
        JSONObject purchase = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals("srv-77", purchase.getString("developerPayload"));
        JSONObject reply = paymentReply();
        assertEquals(0, reply.getInt("result"));
        // The token and signature sent to the game are exactly those in the store's answer.
        assertEquals(purchase.getString("purchaseToken"), reply.getString("token"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), reply.getString("sign"));
        assertEquals("Transaction successed, thank you for your payment!", ShadowToast.getTextOfLatestToast());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void aPurchaseWithAnotherPayloadFailsAndIsNotConsumed() throws Exception {
        Host.registerStore();
        Host.store.setSelling(true);
        CardActivity activity = Host.launch().get();
        Host.callOut(activity, PAY);
        // Buying p1 again with payload forged before the screen is answered gives the answered
        // purchase a payload other than srv-77. That purchase is refused and left unconsumed.
        Host.store.getBuyIntent(3, "com.valtavik.card", "p1", "inapp", "forged");
        assertNotNull(Host.answerPurchase(activity));
        assertEquals(1, paymentReply().getInt("result"));
        assertEquals(List.of("p1"), owned());
    }

    @Test
    public void setupConsumesAnOwnedP1() throws Exception {
        Host.registerStore();
        Host.store.setSelling(true);
        // A p1 bought and answered before launch stays owned until setup runs.
        Host.store.getBuyIntent(3, "com.valtavik.card", "p1", "inapp", "earlier");
        Host.store.answerPurchase();
        assertEquals(List.of("p1"), owned());
        Host.launch();
        // Launching alone consumed it, with no payment call.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void withNoBillingServiceBoundThePaymentFailsWithoutThrowing() throws Exception {
        // There is no registerStore here, so the bind finds no service and setup reports
        // unavailable; the payment still gets a reply, with result 1.
        CardActivity activity = Host.launch().get();
        Host.callOut(activity, PAY);
        assertEquals(1, paymentReply().getInt("result"));
    }
}
