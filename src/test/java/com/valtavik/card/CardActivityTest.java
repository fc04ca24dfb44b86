/*
 * Checks how CardActivity reacts to callOut messages from the game, each a JSON object with
 * functionName and params. It reads the intents the activity starts, the dialogs it shows and the
 * lines it sends back through Host. A sent line is the function number, a space and the reply
 * JSON; channel 0 with an empty body is the plain acknowledgement. Setup plants the device,
 * registers a store and launches the activity, so billing is bound in every test.
 */
package com.valtavik.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import util.HelperStoreMgr;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {
    private ActivityController<CardActivity> controller;
    private CardActivity activity;

    @Before
    public void start() throws Exception {
        Host.plantDevice();
        Host.registerStore();
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Takes the next started intent, so each call consumes one; if none was started, the null
     * intent fails the check with NullPointerException.
     */
    private void assertOpened(String uri) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void startSetsUpNativeFirstThenShowsTheEngineViewAndKeepsTheScreenOn() {
        // Native setup is the first thing the activity sends.
        assertEquals("nativeInitEnv", Host.sent().get(0));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so the mask tests it alone.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void exitAsksAndConfirmingSendsChannelZero() {
        // Function 0 only shows the confirm dialog; nothing reaches the game until the positive
        // button is clicked.
        Host.callOut(activity, "{\"functionName\":0,\"params\":[]}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thông báo", shadowOf(dialog).getTitle());
        assertEquals("Bạn thực sự muốn thoát game?", shadowOf(dialog).getMessage());
        assertEquals("Đồng ý", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("0 ", Host.lastSent());
    }

    @Test
    public void versionCheckAsksForANewerVersionOnlyAndOpenUpdateOpensTheSavedStorePage() {
        // Version 2 is newer than the version code 1 that deviceFacts expects, so a dialog
        // appears, and only a button can dismiss it.
        Host.callOut(activity, "{\"functionName\":4,\"params\":[2,\"com.valtavik.card\"]}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertOpened("market://details?id=com.valtavik.card");
        assertEquals("0 ", Host.lastSent());

        // Version 1 is not newer, so no new dialog appears, yet the package is still saved:
        // function 7 then opens com.valtavik.other's store page.
        Host.callOut(activity, "{\"functionName\":4,\"params\":[1,\"com.valtavik.other\"]}");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        Host.callOut(activity, "{\"functionName\":7,\"params\":[]}");
        assertOpened("market://details?id=com.valtavik.other");
    }

    @Test
    public void finishSignalSendsChannelZero() {
        Host.callOut(activity, "{\"functionName\":8,\"params\":[]}");
        assertEquals("0 ", Host.lastSent());
    }

    @Test
    public void clientCacheGivesBackWhatWasWrittenAndAnEmptyListForAnotherType() {
        // Writing cache type 3 with a read flag of 0 answers with an empty strData and echoes
        // isRead 0.
        Host.callOut(activity, "{\"functionName\":9,\"params\":[3,0,\"[{\\\"t\\\":7}]\",0]}");
        assertEquals("9 {\"cacheType\":3,\"strData\":[],\"isRead\":0,\"isUpdate\":0}", Host.lastSent());
        Host.callOut(activity, "{\"functionName\":9,\"params\":[3,0,\"\",1]}");
        // Reading type 3 gives back the written list as JSON, with isUpdate 0.
        assertEquals("9 {\"cacheType\":3,\"strData\":[{\"t\":7}],\"isRead\":1,\"isUpdate\":0}", Host.lastSent());
        Host.callOut(activity, "{\"functionName\":9,\"params\":[5,0,\"\",1]}");
        // Type 5 was never written, so the list is empty and isUpdate is 1.
        assertEquals("9 {\"cacheType\":5,\"strData\":[],\"isRead\":1,\"isUpdate\":1}", Host.lastSent());
        // A second store under another name is used directly; putString chains, and the values
        // read back as written.
        HelperStoreMgr other = new HelperStoreMgr(activity, "other");
        other.putString("a", "1").putString("b", "2");
        assertEquals("2", other.getString("b", ""));
    }

    @Test
    public void newsLinkOpensInAViewer() {
        Host.callOut(activity, "{\"functionName\":13,\"params\":[\"https://news.example.org/a\"]}");
        assertOpened("https://news.example.org/a");
    }

    @Test
    public void pushTokenGoesToChannel17() {
        CardActivity.setNotificationToken("tok-1");
        // setNotificationToken is static and sends on channel 17 at once, with no callOut.
        assertEquals("17 {\"notiToken\":\"tok-1\"}", Host.lastSent());
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM G950");
        // Manufacturer samsung with model SM G950 gives Samsung_SMG950: the manufacturer
        // capitalized, the model's spaces removed, joined by an underscore.
        assertEquals("Samsung_SMG950", CardActivity.getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel");
        // When the model already starts with the manufacturer, the model is returned unchanged.
        assertEquals("Google Pixel", CardActivity.getDeviceName());
        ShadowBuild.setVersionRelease(" 15 ");
        // The release string is trimmed.
        assertEquals("15", CardActivity.getVersionOS());
        assertEquals("1", CardActivity.getVersionCode());
    }

    @Test
    public void screenLockHoldsAndReleasesTheWakeLockAndDestroyReleasesItAndBilling() {
        activity.setScreenLock(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        activity.setScreenLock(false);
        assertFalse(lock.isHeld());
        activity.setScreenLock(true);
        lock = ShadowPowerManager.getLatestWakeLock();
        // Destroy must release a lock that is still held and unbind exactly one service
        // connection, the billing one.
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
