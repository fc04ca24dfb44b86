/*
 * Builds an smsto: intent for the number, puts the text in the sms_body extra and starts it from
 * the caller's context. When no app can take it, a long toast replaces the exception, so the
 * caller never sees a failure. One lazily created instance is shared through getInstant.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Stateless helper that hands an SMS to the phone's SMS app, shared through getInstant.
 */
public class HelperSMS {
    private static HelperSMS mInstant = null;

    public static HelperSMS getInstant() {
        if (mInstant == null) {
            mInstant = new HelperSMS();
        }
        return mInstant;
    }

    public void sendSMS(Context context, String phone, String message) {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        sms.putExtra("sms_body", message);
        try {
            context.startActivity(sms);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "No SMS app installed.", Toast.LENGTH_LONG).show();
        }
    }
}
