/*
 * Two links from the server config, filled by Gson from JSON keys matching the field names; each
 * has check accepts a link only when it is non-null, non-empty and valid for Android's URLUtil.
 */
package com.jaldeza.server.models;

import android.webkit.URLUtil;

public class Config {
    private String zapLinkMarketHome; //Ссылка «магазин»
    private String zapLink; //Запасной линк.

    public Config() {}

    public String getZapLinkMarketHome() { return zapLinkMarketHome;}
    public String getZapasniyLink() { return zapLink;}
    public boolean hasZapasnoiLink() {return zapLink != null && !zapLink.isEmpty() && URLUtil.isValidUrl(zapLink);}
    public boolean hasZapasnoiMarketLink() {return zapLinkMarketHome != null && !zapLinkMarketHome.isEmpty() && URLUtil.isValidUrl(zapLinkMarketHome);}
}
