/*
 * Writes single values to a private SharedPreferences file; each put or remove commits
 * synchronously, so the value is stored when the call returns.
 */
package com.jaldeza.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsWriter {

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefsWriter(String prefsName, Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // One editor per writer is created here and reused; because each method commits, several
        // writes can follow in turn.
        editor = prefs.edit();
    }

    public void remove(String key) {
        try {
            editor.remove(key);
            // Any exception from remove or commit is swallowed, so the caller is never told if the
            // key stays.
            editor.commit();
        } catch (Exception e) {
            // ignore
        }
    }

    public void putFloat(String key, float f) {
        editor.putFloat(key, f);
        // The boolean result of commit is dropped, so callers cannot tell whether the write
        // succeeded.
        editor.commit();
    }

    public void putInt(String key, int i) {
        editor.putInt(key, i);
        editor.commit();
    }

    public void putString(String key, String s) {
        editor.putString(key, s);
        editor.commit();
    }

    public void putStringSet(String key, Set<String> set) {
        editor.putStringSet(key, set);
        editor.commit();
    }
}
