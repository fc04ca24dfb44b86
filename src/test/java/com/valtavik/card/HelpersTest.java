/*
 * Checks the helper actions behind callOut functions 1, 11, 12 and 16. Each test reads the next
 * intent the activity started, the toast shown and the line sent back. install adds PackageManager
 * entries, so the same call can be seen switching to the Facebook or Messenger path once that app
 * is present. Each test starts from a freshly planted device with a store registered.
 */
package com.valtavik.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import util.HelperEmail;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String LINK = "https://facebook.example.org/card";
    private CardActivity activity;

    @Before
    public void start() throws Exception {
        Host.plantDevice();
        Host.registerStore();
        activity = Host.launch().get();
    }

    /**
     * Returns and removes the next started intent, or null when none is left.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertNext(String action, String uri) {
        Intent intent = next();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /**
     * Registers the package with the shadow PackageManager, so FacebookHelper's getPackageInfo
     * check finds it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void loginSendsTheDeviceIdAndOfflineAlsoShowsTheToast() throws Exception {
        // Function 1 replies with the ANDROID_ID planted by Host and result 1, and shows no toast
        // while online.
        Host.callOut(activity, "{\"functionName\":1,\"params\":[]}");
        JSONObject reply = new JSONObject(Host.lastSent().substring(2));
        assertEquals(Host.ANDROID_ID, reply.getString("deviceId"));
        assertEquals(1, reply.getInt("result"));
        assertNull(ShadowToast.getLatestToast());

        // A null active network counts as offline: a toast appears, and the reply still carries
        // the device id.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.callOut(activity, "{\"functionName\":1,\"params\":[]}");
        assertEquals("Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!", ShadowToast.getTextOfLatestToast());
        assertEquals(Host.ANDROID_ID, new JSONObject(Host.lastSent().substring(2)).getString("deviceId"));
    }

    @Test
    public void supportOpensMailDialerFacebookStoreOrTheLink() {
        // The params are 0, the support kind, its target and an extra. Kind 1 wraps the mail in a
        // chooser, so the mail intent is read from EXTRA_INTENT.
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,1,\"help@example.org\",\"\"]}");
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Bài PRO] Góp ý của người dùng", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Called with the application context, the chooser is started on the application, not the
        // activity.
        HelperEmail.getInstant().feedBack(activity.getApplicationContext(), "help@example.org");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,2,\"19001234\",\"\"]}");
        assertNext(Intent.ACTION_DIAL, "tel:19001234");
        // Kind 3 passes 9001 as the page id; without the Facebook app the link opens.
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,3,\"" + LINK + "\",\"9001\"]}");
        assertNext(Intent.ACTION_VIEW, LINK);
        install("com.facebook.katana");
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,3,\"" + LINK + "\",\"9001\"]}");
        assertNext(Intent.ACTION_VIEW, "fb://page/9001");
        // Kind 4 takes a package name and opens its store page. Kind 5 opens the link, and an
        // empty link starts nothing.
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,4,\"com.valtavik.card\",\"\"]}");
        assertNext(Intent.ACTION_VIEW, "market://details?id=com.valtavik.card");
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,5,\"" + LINK + "\",\"\"]}");
        assertNext(Intent.ACTION_VIEW, LINK);
        Host.callOut(activity, "{\"functionName\":11,\"params\":[0,5,\"\",\"\"]}");
        assertNull(next());
    }

    @Test
    public void smsTopUpWritesTheCarrierMessageTo9029OrShowsTheToast() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier name the phone reports and the first param together shape the SMS body, and
        // the last param, 42, ends it.
        shadowOf(phone).setNetworkOperatorName("VIETTEL");
        Host.callOut(activity, "{\"functionName\":12,\"params\":[1,42]}");
        Intent sms = next();
        assertEquals("smsto:9029", sms.getDataString());
        assertEquals("MW 15000 BA1 NAP 42", sms.getStringExtra("sms_body"));
        shadowOf(phone).setNetworkOperatorName("MOBIFONE");
        Host.callOut(activity, "{\"functionName\":12,\"params\":[2,42]}");
        assertEquals("MW BA1 NAP5 42", next().getStringExtra("sms_body"));
        // An unsupported carrier shows a toast and starts no intent.
        shadowOf(phone).setNetworkOperatorName("OTHER");
        Host.callOut(activity, "{\"functionName\":12,\"params\":[1,42]}");
        assertEquals("Chỉ hỗ trợ nạp SMS 3 mạng Mobi, Vina, Viettel!", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void contactDialsOrChatsInMessengerElseOpensThePage() {
        // Kind 1 dials the last param.
        Host.callOut(activity, "{\"functionName\":16,\"params\":[1,\"" + LINK + "\",\"9001\",\"0900111222\"]}");
        assertNext(Intent.ACTION_DIAL, "tel:0900111222");
        // Without Messenger, kind 2 opens the page link; once Messenger is installed, the page id
        // 9001 becomes the Messenger user id.
        Host.callOut(activity, "{\"functionName\":16,\"params\":[2,\"" + LINK + "\",\"9001\",\"\"]}");
        assertNext(Intent.ACTION_VIEW, LINK);
        install("com.facebook.orca");
        Host.callOut(activity, "{\"functionName\":16,\"params\":[2,\"" + LINK + "\",\"9001\",\"\"]}");
        assertNext(Intent.ACTION_VIEW, "fb-messenger://user/9001");
    }
}
