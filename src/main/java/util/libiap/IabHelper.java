/*
 * Wraps the bound billing service. startSetup binds it and records whether in-app items are
 * supported, and every later call checks that setup flag, returning a NOT_SET_UP result instead of
 * touching the service. A purchase runs in two halves: launchPurchaseFlow starts the store's buy
 * screen and keeps the listener, and handleActivityResult, fed from the Activity's result, builds
 * the Purchase and clears it. Inventory queries and consumes are queued on the main-thread
 * handler. mAsyncOperation names the one operation under way; flagStartAsync throws if one is
 * already running, and dispose refuses to run while it is set.
 */
package util.libiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Play's in-app billing service (version 3): binds it, checks in-app support, buys through
 * its buy intent, lists owned purchases and consumes them by token. Each listener is called once,
 * on the main thread; one async call at a time. No purchase signature is checked here.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * This is the service's response 3, also reported as the setup result when the bind fails or
     * the binder gives no interface.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes, from -1001 down, beside the service's codes 0 to 8.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1004;
    public static final int IABHELPER_MISSING_TOKEN = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1006;

    /**
     * Indexed directly by service codes 0 to 8, so the order must match those codes.
     */
    private static final String[] BILLING_DESC = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};
    /**
     * Indexed by -1001 minus the helper code, so -1001 is entry 0 and -1006 entry 5; a new helper
     * code needs its text appended in that order.
     */
    private static final String[] HELPER_DESC = {"Remote exception",
            "Bad response received", "Send intent failed", "User cancelled", "Purchase has no token",
            "Billing is not set up"};

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Async results are posted through this handler, so listeners run on the main thread whatever
     * thread started the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * Holds the name of the operation in progress, or null; it is read and written only under this
     * object's monitor.
     */
    private String mAsyncOperation;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code of the pending buy screen; handleActivityResult ignores results carrying any
     * other code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** The store key is the caller's; this helper makes no signature check with it. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both use the application context rather than the Activity passed
        // in.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < BILLING_DESC.length) return code + ":" + BILLING_DESC[code];
        // Helper codes map to HELPER_DESC indexes: -1003 gives own 2, so the text is -1003:Send
        // intent failed, while 42 gives own -1043 and falls through to Unknown.
        int own = IABHELPER_REMOTE_EXCEPTION - code;
        if (own >= 0 && own < HELPER_DESC.length) return code + ":" + HELPER_DESC[own];
        return code + ":Unknown";
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after dispose is ignored, and the setup listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays 3 if asInterface returns null, so setup then reports billing unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 marks setup done; any other code leaves every later call
                // returning NOT_SET_UP.
                mSetupDone = response == 0;
                logDebug("Billing setup: " + getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service clears the setup flag, so calls made before a reconnect
                // return NOT_SET_UP rather than using a dead binder.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService needs, and limits the
        // target to the store app's service.
        serviceIntent.setPackage("com.android.vending");
        // A false return means no service matched. The listener is then called at once on this
        // thread with code 3, and the connection is dropped so dispose will not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        // The check uses the same lock as flagStartAsync. Queued inventory or consume work that
        // runs after dispose sees mDisposed and skips its listener.
        synchronized (this) {
            if (mAsyncOperation != null)
                throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
        }
        mSetupDone = false;
        mDisposed = true;
        // Unbinds only when setup's bind succeeded, because a failed bind left mServiceConn null.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The flag is taken before any check, so a purchase or query started before this one ends
        // throws IabAsyncInProgressException. It stays set until handleActivityResult or the
        // failure path below clears it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            if (!mSetupDone) {
                result = new IabResult(IABHELPER_NOT_SET_UP, "Can't buy " + sku);
            } else {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                int response = getResponseCodeFromBundle(buyIntentBundle);
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Stored before the screen starts, so handleActivityResult can match the
                    // result and reach the listener.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // On success the flag is left set; the purchase ends in handleActivityResult.
                    return;
                }
                result = new IabResult(response, "Unable to buy item");
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path clears the listener and the flag before reporting, so a new purchase
        // can start; the listener then gets a null Purchase on the main thread.
        mPurchaseListener = null;
        flagEndAsync();
        final IabResult failure = result;
        mMainHandler.post(() -> listener.onIabPurchaseFinished(failure, null));
    }

    /** Takes the result of the buy intent started by launchPurchaseFlow; false for any other. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is read once. A result with another request code, or one arriving when no
        // purchase is pending, returns false so the caller can handle it.
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) return false;
        // Cleared before reporting, so a second delivery of the same result returns false.
        mPurchaseListener = null;
        flagEndAsync();
        // Null data counts as a bad response, and extras without RESPONSE_CODE count as 0 through
        // getResponseCodeFromBundle.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCodeFromBundle(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // Success needs both RESULT_OK and code 0; RESULT_OK with null data has response -1002 and
        // lands in the last branch.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // A missing data extra or JSON that fails to parse gives -1002 and no Purchase;
                // the signature is stored but not checked.
                purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(0, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            // For example, RESULT_OK with RESPONSE_CODE 7 reports 7, Item Already Owned, with a
            // null Purchase.
            result = new IabResult(response, "Problem purchasing item.");
        }
        logDebug("Purchase result: " + result);
        final IabResult finished = result;
        final Purchase bought = purchase;
        mMainHandler.post(() -> listener.onIabPurchaseFinished(finished, bought));
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The work is queued on the main thread, so the service call runs there and the listener
        // fires after this method has returned.
        mMainHandler.post(() -> {
            Inventory inv = new Inventory();
            IabResult result = queryPurchases(inv);
            flagEndAsync();
            // The flag is cleared even after dispose, but the listener is skipped then.
            if (!mDisposed) listener.onQueryInventoryFinished(result, inv);
        });
    }

    private IabResult queryPurchases(Inventory inv) {
        if (!mSetupDone) return new IabResult(IABHELPER_NOT_SET_UP, "Can't query inventory");
        String continueToken = null;
        try {
            // Owned items come a page at a time; each non-empty INAPP_CONTINUATION_TOKEN fetches
            // the next page, and a null or empty token ends the loop.
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCodeFromBundle(ownedItems);
                // A nonzero code on any page ends the query with that code, while purchases added
                // from earlier pages stay in inv.
                if (response != 0) return new IabResult(response, "Error refreshing inventory");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index. A missing list throws
                // NullPointerException, which is reported below as a bad response.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException | NullPointerException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing owned purchases.");
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mMainHandler.post(() -> {
            IabResult result = consume(purchase);
            flagEndAsync();
            // A null listener still gets the consume run, just with nothing reported.
            if (listener != null && !mDisposed) listener.onConsumeFinished(purchase, result);
        });
    }

    private IabResult consume(Purchase purchase) {
        if (!mSetupDone) return new IabResult(IABHELPER_NOT_SET_UP, "Can't consume");
        // The service is never called without a token; a null purchase or an empty token gives
        // -1005.
        if (purchase == null || TextUtils.isEmpty(purchase.getToken()))
            return new IabResult(IABHELPER_MISSING_TOKEN, "Nothing to consume");
        try {
            // The service's code is passed through unchanged, and only 0 gets the success text.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku()
                    : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
        }
    }

    private int getResponseCodeFromBundle(Bundle b) {
        // A null bundle and a bundle without RESPONSE_CODE both give 0, so absence reads as
        // success. Any Number type is accepted, and any other value gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return 0;
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Synchronized with flagEndAsync and dispose's check, so two threads cannot both claim the
     * slot.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation
                    + " is in progress.");
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
