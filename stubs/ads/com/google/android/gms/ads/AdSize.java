// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

public class AdSize {
    /** The smart banner. */
    public static final AdSize SMART_BANNER = new AdSize("smart_banner");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
