/*
 * Drives one in-app purchase at a time through IabHelper. init must run first: it builds the
 * helper and, once setup succeeds, consumes leftover purchases of two fixed SKUs. buyItem records
 * the SKU and server id and launches the purchase flow, and the Activity must forward its results
 * to handleActivityResult. A purchase with the right SKU and payload is read again from the
 * inventory and consumed, then reported to the IAPListener. The current* fields carry state
 * between these asynchronous callbacks.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import util.libiap.IabHelper;
import util.libiap.IabResult;
import util.libiap.Inventory;
import util.libiap.Purchase;

public class HelperIAP {
    private final String TAG = HelperIAP.class.getSimpleName();
    private static HelperIAP instance;
    /**
     * Set by init; buyItem needs it to launch the purchase flow.
     */
    private Activity mActivity;

    public static HelperIAP getInstance() {
        if (instance == null) {
            instance = new HelperIAP();
        }
        return instance;
    }

    private IabHelper mHelper;
    private IAPListener mListener;

    public void init(Activity activity, String base64EncodedPublicKey) {
        mActivity = activity;
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " +
                            result);
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                    // Runs only after setup succeeds; a failed setup leaves earlier purchases
                    // unconsumed.
                    resetConsume();
                }
            }
        });
    }

    private void resetConsume() {
        if (mHelper != null) {
            try {
                mHelper.queryInventoryAsync(mResetReceivedInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            if (mListener != null) mListener.onPerchaseFail();
        }
    }

    /**
     * Consumes any owned "p1" or "android.test.purchased" so they can be bought again; the null
     * listener means consume results are ignored and the IAPListener is never called.
     */
    IabHelper.QueryInventoryFinishedListener mResetReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null || !result.isSuccess()) return;
            Log.d(TAG, "===========================: RESET SUCCESS NHE");
            if (inventory.hasPurchase("p1")) try {
                mHelper.consumeAsync(inventory.getPurchase("p1"), null);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            if (inventory.hasPurchase("android.test.purchased")) try {
                mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * currentItem and currentServerId hold the purchase in flight; each buyItem replaces them, and
     * later callbacks read them to match SKU and payload.
     */
    private String currentItem = "";
    private String currentServerId = "";
    public String currentGGToken = "";

    public void buyItem(final String packageId, String serverId) {
        currentItem = packageId;
        currentServerId = serverId;
        currentGGToken = "";
        if (mActivity != null && mHelper != null)
            try {
                // handleActivityResult later passes request code 10001 to IabHelper.
                // currentServerId goes in as the developer payload that isVerifyCode compares.
                mHelper.launchPurchaseFlow(mActivity, packageId, 10001, mPurchaseFinishedListener, currentServerId);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        else {
            if (mListener != null) mListener.onPerchaseFail();
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A null purchase is reported as cancel before the failure check, so a flow that
            // yields no purchase never reaches onPerchaseFail.
            if (purchase == null) {
                if (mListener != null) mListener.cancel();
                return;
            }
            Log.d(TAG, "============OnIabPurchaseFinishedListener: " + result.toString());
            Log.d(TAG, "============purchase.getSku: " + purchase.getSku());
            Log.d(TAG, "============currentItem: " + currentItem);
            if (result.isFailure()) {
                Log.d(TAG, "============OnIabPurchaseFinishedListener fail: " + result.toString());
                if (mListener != null) mListener.onPerchaseFail();
                return;
            } else if (purchase.getSku().equals(currentItem)) {
                Log.d(TAG, "============OnIabPurchaseFinishedListener: " + currentItem);
                if (isVerifyCode(purchase)) consumeItem();
                else if (mListener != null) mListener.onPerchaseFail();
            }
        }

    };

    private void consumeItem() {
        if (mHelper != null) {
            try {
                mHelper.queryInventoryAsync(mReceivedInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            if (mListener != null) mListener.onPerchaseFail();
        }
    }

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "===========================: QueryInventoryFinishedListener: " + result.toString());
            if (mHelper != null && !result.isFailure()) {
                try {
                    // Consumes the inventory's copy of the purchase for currentItem;
                    // mConsumeFinishedListener gets the outcome.
                    mHelper.consumeAsync(inventory.getPurchase(currentItem),
                            mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                if (mListener != null) mListener.onPerchaseFail();
            }

        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // The payload is checked again on the consumed purchase, which also refreshes
            // currentGGToken, before success is reported.
            if (isVerifyCode(purchase) && result.isSuccess()) {
                Log.d(TAG, "purchase: " + purchase.getDeveloperPayload());
                if (mListener != null)
                    mListener.onPurchaseSuccess(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
            } else {
                if (mListener != null) mListener.onPerchaseFail();
            }
        }
    };

    /**
     * Returns true only when the purchase is non-null and its developer payload equals
     * currentServerId. It stores the token in currentGGToken even when the payload does not match.
     */
    private boolean isVerifyCode(Purchase purchase) {
        boolean result = false;
        if (purchase != null) {
            currentGGToken = purchase.getToken();
            if (purchase.getDeveloperPayload().equals(currentServerId))
                result = true;
        }
        return result;
    }

    /**
     * Returns false before init or after destroy; otherwise IabHelper decides whether the result
     * belongs to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * After this, init must run again before buyItem, and with mListener null no failure is
     * reported.
     */
    public void destroy() {
        if (mHelper != null)
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        mHelper = null;
        mListener = null;
    }

    public interface IAPListener {
        void onPurchaseSuccess(String orderId, String originalJson, String signature, String token);

        void onPerchaseFail();

        void cancel();
    }

    public void addIAPListener(IAPListener listener) {
        mListener = listener;
    }
}
