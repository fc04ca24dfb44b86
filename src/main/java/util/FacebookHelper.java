/*
 * Starts view intents for a Facebook page or a Messenger chat from the given Activity. It picks
 * between an app and a plain link by asking the PackageManager whether the app's package is
 * installed. isInstalled is the one check both paths share, and the Activity is the only state
 * kept between calls.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the game's Facebook fan page and Messenger chats, in Facebook's apps when they are
 * installed.
 */
public class FacebookHelper {
    /**
     * These package names are probed by isInstalled, and the Messenger one also pins the chat
     * intent.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";
    private final Activity mActivity;

    public FacebookHelper(Activity activity) {
        mActivity = activity;
    }

    /** Nothing to restore: the helper keeps no state between runs. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The helper starts nothing for a result, so no result is its. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The fan page pageId in the Facebook app when it is installed, else link in a viewer. */
    public void openFacebookApp(String link, String pageId) {
        Uri page = isInstalled(FACEBOOK_PACKAGE) ? Uri.parse("fb://page/" + pageId) : Uri.parse(link);
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }

    public boolean hasMessengerInstalled() {
        return isInstalled(MESSENGER_PACKAGE);
    }

    public void openFacebookMessager(String id) {
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/" + id));
        // Pinning the package lets only Messenger take this intent; with Messenger absent
        // startActivity throws ActivityNotFoundException, so a caller can check
        // hasMessengerInstalled first.
        chat.setPackage(MESSENGER_PACKAGE);
        mActivity.startActivity(chat);
    }

    private boolean isInstalled(String packageName) {
        try {
            // Only the NameNotFoundException matters here, since getPackageInfo throws it for a
            // package that is not installed; the returned info is ignored.
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
