/*
 * Receives either the loaded media list or the error that stopped loading.
 */
package com.jaldeza.content;

import java.util.List;

public interface BookLoadCallback {
    public void onError(Exception exception);
    public void onLoaded(List<Media> medias);
}
