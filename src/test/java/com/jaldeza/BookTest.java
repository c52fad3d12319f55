/*
 * Checks the book built from the bundled book.json: which language's text a locale gets, ids,
 * image paths and moderation status. It also checks that a book that can't be opened reaches
 * ContentRepository's error callback.
 */
package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cardsinformer.data.Book;
import com.jaldeza.content.BookLoadCallback;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class BookTest extends AppTestBase {

    @Test
    public void cyrillicLanguagesGetTheRussianTextOthersTheEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        // Ukrainian counts as Cyrillic, so it gets the Russian title, while German falls back to
        // the English text.
        List<Media> ukrainian = Book.LoadBook(context).toMedias(context, "uk");
        List<Media> german = Book.LoadBook(context).toMedias(context, "de");
        assertEquals("Яблочный пирог", ukrainian.get(0).getTitle());
        assertEquals("Apple Pie", german.get(0).getTitle());
        assertEquals("dough", german.get(0).getContent().get(1));
        // The id is the list position, the status is read per recipe, and the image path is built
        // from the recipe's image name.
        assertEquals(4, german.get(4).getId());
        assertEquals(ModerationStatus.DENIED, german.get(4).getModerationStatus());
        assertEquals(ModerationStatus.UNMODERATED, german.get(3).getModerationStatus());
        assertEquals("file:///android_asset/images/rye_bread.png", german.get(3).getImagePath());
    }

    @Test
    public void aMissingBookReachesTheLoadersErrorCallback() {
        // Swaps in the system's asset manager, which has no book.json, so opening the book fails.
        Context noBook = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        AtomicReference<Exception> error = new AtomicReference<>();
        // The repository loads on its own executor, so the test waits for the callback instead of
        // checking at once.
        ContentRepository.getInstance().loadBooks(noBook, new BookLoadCallback() {
            @Override
            public void onError(Exception exception) {
                error.set(exception);
            }

            @Override
            public void onLoaded(List<Media> medias) {
            }
        });
        waitFor(() -> error.get() != null);
        // The callback gets the wrapped exception, whose cause is the IOException from opening the
        // asset.
        assertTrue(error.get().getCause() instanceof IOException);
    }
}
