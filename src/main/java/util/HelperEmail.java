/*
 * Wraps three outgoing intents behind a lazily created singleton: an email chooser, a feedback
 * email prefilled with device details, and the phone dialer. feedBack builds a one-recipient
 * array, a fixed subject and a body, then passes them to sendEmail. sendEmail starts the chooser
 * for a result when given an Activity, and shows a toast if no app can handle it.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class HelperEmail {
    private static HelperEmail mInstant = null;

    public static HelperEmail getInstant() {
        if (mInstant == null) {
            mInstant = new HelperEmail();
        }
        return mInstant;
    }
    /**
     * Request code that comes back to the calling Activity's onActivityResult when sendEmail
     * started the chooser from an Activity.
     */
    public static final int SEND_MAIL = 882;

    public void sendEmail(Context context, String[] recipients, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SEND, Uri
                .parse("mailto:"));
        // setType clears the mailto data set just above, so the chooser is steered toward email
        // apps by the rfc822 type alone.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // Only an Activity can start for a result, so SEND_MAIL comes back only in that
            // branch; any other context starts the chooser in a new task.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(Intent.createChooser(email, "Send FeedBack"),
                        SEND_MAIL);
            } else {
                context.startActivity(Intent.createChooser(email, "Send FeedBack").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (android.content.ActivityNotFoundException ex) {
            // Reached when no installed app matches the chooser intent; the user sees a toast and
            // nothing is thrown.
            Toast.makeText(context,
                    "No email client installed.",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void feedBack(Context context, String email) {
        final String[] recs = {
                email
        };
        final String mSubject = "[Bài PRO] Góp ý của người dùng";
        String deviceInfo = "";
        // Each detail line starts with a newline, so the block reads as a list under the
        // device-info heading in the body.
        deviceInfo += ("\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");
        deviceInfo += ("\n OS API Level: " + android.os.Build.VERSION.SDK);
        deviceInfo += ("\n Device: " + android.os.Build.BRAND);
        deviceInfo += ("\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")");
        final String mBody = "Chào admin, \n\n..... \n\n..... \n\nThanks, \n\n\n\n***** THÔNG TIN MÁY ****" + deviceInfo + "\n";
        sendEmail(context, recs, mSubject, mBody);
    }

    public void callSupport(Context context, String tel) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills in the dialer and places no call; Uri.encode escapes characters
        // such as # that would break the tel: URI, and NEW_TASK lets a non-Activity context start
        // it.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(tel)));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }
}
