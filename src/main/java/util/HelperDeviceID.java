/*
 * Reads the device's ANDROID_ID from Settings.Secure through the static context field; generateID
 * throws NullPointerException if context was never assigned.
 */
package util;

import android.content.Context;
import android.provider.Settings;

/**
 * The id this device gives the game at login: its ANDROID_ID. Set context before generateID.
 */
public class HelperDeviceID {
    public static Context context;

    public static String generateID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
