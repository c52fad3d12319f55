// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.d.b_2;
import com.google.android.gms.ads.d.c_2;

public class MobileAds {
    public static void initialize(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
