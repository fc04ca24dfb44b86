/*
 * Subclass of HelperPreferent with only the named-file constructor and two public static string
 * constants.
 */
package util;

import android.content.Context;

public class HelperStoreMgr extends HelperPreferent {
    public static String NAME = "casino.card.AppPreferent";
    public static String PREFIX_KEY_CACHE = "prefix_card_";

    public HelperStoreMgr(Context cx, String name) {
        super(cx, name);
    }

}
