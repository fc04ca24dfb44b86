package com.valtavik.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.StandInPlayStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part, as a device gives it: what Robolectric leaves out is planted before CardActivity
 * starts, and the game's side is read from the libcard stand-in's log.
 */
final class Host {
    /**
     * Planted as Settings.Secure.ANDROID_ID, so tests can compare what the activity reports with
     * this same constant.
     */
    static final String ANDROID_ID = "5f2c9a7e01b34d68";
    static StandInPlayStore store;
    /**
     * The purchase request already answered. The shadow keeps giving the last request until a new
     * one is made, so this makes answerPurchase answer each request only once.
     */
    private static ShadowActivity.IntentSenderRequest answered;

    /** A signing certificate, an ANDROID_ID and a connected network. */
    static void plantDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app's own package a single signing certificate, set directly on the shadow's
        // mutable package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The active network is reported as a connected, available Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The stand-in Play Store, bound for the billing action as the Play Store would be. */
    static void registerStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new store on every call, replacing any store a previous call registered, so owned
        // purchases start empty.
        store = new StandInPlayStore(app);
        // A bindService call for an intent with this action and package connects to store. Because
        // store is a local Binder, Stub.asInterface hands back this same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StandInPlayStore.BIND_ACTION).setPackage(StandInPlayStore.PACKAGE),
                new ComponentName(StandInPlayStore.PACKAGE, "BillingService"), store);
    }

    static ActivityController<CardActivity> launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // idle then runs what those steps posted.
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task now due on the main looper, so work posted to the UI thread finishes
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the game does: from its own thread, not the UI thread. */
    static void callOut(CardActivity activity, String json) {
        // Joining before idle means everything the call posted from the game thread is already
        // queued when idle runs it.
        Thread game = new Thread(() -> activity.callOut(json));
        game.start();
        try {
            game.join();
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        idle();
    }

    /** What the game was sent, in order: "nativeInitEnv", then "<channel> <json>". */
    static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("card")) lines.add(item.msg);
        return lines;
    }

    static String lastSent() {
        List<String> lines = sent();
        // With nothing logged yet, size is 0 and get(-1) throws IndexOutOfBoundsException.
        return lines.get(lines.size() - 1);
    }

    /** As the purchase screen does: hands the stand-in store's answer to a new buy back to the activity. */
    static ActivityResult answerPurchase(CardActivity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Returns null when no buy intent was launched, or when the last one was already answered;
        // two calls after one buy give an answer and then null.
        if (request == null || request == answered) return null;
        answered = request;
        ActivityResult answer = store.answerPurchase();
        // The request's own requestCode is passed back so the activity can match the result to the
        // launch it made.
        shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
        idle();
        return answer;
    }
}
