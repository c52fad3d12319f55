// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Succeeds synchronously; Google's AdView loads asynchronously.
        if (listener != null) listener.onAdLoaded();
    }
}
