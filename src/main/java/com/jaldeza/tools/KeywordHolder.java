/*
 * Stores one keyword per concrete subclass in a shared preferences file named after KeywordHolder.
 * The key is "KEYWORD_" plus the subclass's simple name, for example KEYWORD_FavoritesManager, so
 * subclasses don't overwrite each other. The application context is used, so callers pass no
 * context.
 */
package com.jaldeza.tools;

import com.jaldeza.App;

public abstract class KeywordHolder {

    private String loadKeyword(Class<? extends KeywordHolder> clazz) {
        return new PrefsReader(KeywordHolder.class.getSimpleName(), App.getAppContext())
            .getString("KEYWORD_" + clazz.getSimpleName(), null);
    }

    private void saveKeyword(String keyword, Class<? extends KeywordHolder> clazz) {
        new PrefsWriter(KeywordHolder.class.getSimpleName(), App.getAppContext())
            .putString("KEYWORD_" + clazz.getSimpleName(), keyword);
    }

    public void setKeyword(String keyword) {
        saveKeyword(keyword, this.getClass());
    }

    public boolean hasKeyword() {
        // True once a non-null keyword has been saved for this subclass; otherwise the null
        // default is returned.
        return loadKeyword(this.getClass()) != null;
    }

    public String getKeyword() {
        return loadKeyword(this.getClass());
    }
}
