// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    /** Whether an ad has loaded and is ready to show. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: the listener hears it opened and closed again. */
    public void show() {
        loaded = false;
        if (listener != null) {
            // Closes instantly; Google's closes on user dismissal.
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
