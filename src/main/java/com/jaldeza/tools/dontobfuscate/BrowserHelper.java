package com.jaldeza.tools.dontobfuscate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the browser, passing a keyword on as the link's "keyword" query parameter.
 */
public class BrowserHelper {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static BrowserHelper instance = new BrowserHelper();

    public static BrowserHelper getInstance() {
        return instance;
    }

    public void OpenUrlInBrowser(String url, String keyword, Context context) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (keyword != null) {
            uri.appendQueryParameter("keyword", keyword);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // The application context starts it, outside any activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
