/*
 * Singleton that loads book media and reports moderation status changes. Both operations first
 * check the login flag, and if it is false they report the error at once on the caller's thread.
 * Otherwise they queue work on one shared single-thread executor, so callbacks arrive on that
 * background thread in submission order.
 */
package com.jaldeza.content;

import android.content.Context;

import com.cardsinformer.data.Book;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentRepository {
    private static ContentRepository instance = new ContentRepository();
    private boolean loggedIn = true;

    public static ContentRepository getInstance() { return instance;}
    /**
     * With one worker thread, a status update queued after loadBooks waits for the whole book
     * load, including its pause.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    public void loadBooks(Context context, final BookLoadCallback callback) {
        if(!isLoggedIn()) {
            callback.onError(new Exception("User not logged in"));
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pauses half a second before loading; an interrupt only cuts the pause short
                    // and loading still proceeds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //empty
                }
                List<Media> medias;
                try {
                    Book book = Book.LoadBook(context);
                    // Media are built for the default locale's language code, e.g. "en"; any
                    // exception from loading or conversion goes to onError, and onLoaded is then
                    // skipped.
                    medias = book.toMedias(context, Locale.getDefault().getLanguage());
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onLoaded(medias);
            }
        });
    }

    public void updateStatus(final Media media, final ModerationStatus status, final ModerationCallback callback) {
        if(!isLoggedIn()) {
            callback.onUpdateFailed(media, new Exception("User not logged in"));
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                callback.onStatusUpdated(media, status);
            }
        });
    }
    public boolean isLoggedIn() { return loggedIn;}


}
