/*
 * Read-only wrapper over a private SharedPreferences file chosen by name; each getter returns the
 * stored value, or the given default when the key is absent.
 */
package com.jaldeza.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsReader {

    private final SharedPreferences prefs;

    public PrefsReader(String prefsName, Context context) {
        // The file is opened once in the constructor; the same name reaches the same stored data
        // as a PrefsWriter.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        // The default set is passed back as given, not copied.
        return prefs.getStringSet(key, def);
    }
}
