/*
 * Saves the install referrer string in a private preferences file named after the package plus a
 * fixed suffix, reads it back, and notifies one static listener when a new value is stored.
 * getReferrer returns null until storeReferrer has run.
 */
package com.lib.googleplayreferrerlibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerStore {

    private static String PREFS_SUFFIX = "rfrrc";
    private static String REFERRER_KEY = "REFERRER_PREFS_KEY";
    private static ReferrerListener listener;

    public static String getReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + PREFS_SUFFIX,
                Context.MODE_PRIVATE);
        return prefs.getString(REFERRER_KEY, null);
    }

    public static void storeReferrer(Context context, String referrer) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + PREFS_SUFFIX,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REFERRER_KEY, referrer);
        // commit writes synchronously, so the listener below and any later getReferrer call see
        // the new value.
        editor.commit();
        if (listener != null) listener.onReferrerReceived(referrer);
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null stops notifications.
     */
    public static void setReferrerListener(ReferrerListener l) {
        listener = l;
    }

    public interface ReferrerListener {
        void onReferrerReceived(String referrer);
    }
}
