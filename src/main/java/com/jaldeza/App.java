/*
 * Sets up process-wide services when the application starts. It keeps the application context in a
 * static field for code that has no Context of its own, starts Flurry analytics with logging on,
 * installs a shared Picasso instance and asks the recipes server to load its config.
 */
package com.jaldeza;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.jaldeza.server.RecipesServer;
import com.squareup.picasso.Picasso;

public class App extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                System.out.println("exception = " + exception);
            }
        });
        // Must run once, before any Picasso.with call, so that later image loads in the app go
        // through this instance and its failure listener.
        Picasso.setSingletonInstance(builder.build());

        RecipesServer.getInstance().loadConfig();
    }
}
