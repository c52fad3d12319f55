/*
 * Callback pair reporting whether a media item's moderation status update succeeded or failed.
 */
package com.jaldeza.content;

public interface ModerationCallback {
    public void onStatusUpdated(Media media, ModerationStatus status);
    public void onUpdateFailed(Media media, Exception exception);
}
