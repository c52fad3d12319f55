package com.jaldeza;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cardsinformer.data.Book;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class BookTest extends AppTestBase {

    @Test
    public void cyrillicLanguagesGetTheRussianTextOthersTheEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        List<Media> ukrainian = Book.LoadBook(context).toMedias(context, "uk");
        List<Media> german = Book.LoadBook(context).toMedias(context, "de");
        assertEquals("Яблочный пирог", ukrainian.get(0).getTitle());
        assertEquals("Apple Pie", german.get(0).getTitle());
        assertEquals("dough", german.get(0).getContent().get(1));
        assertEquals(4, german.get(4).getId());
        assertEquals(ModerationStatus.DENIED, german.get(4).getModerationStatus());
        assertEquals(ModerationStatus.UNMODERATED, german.get(3).getModerationStatus());
        assertEquals("file:///android_asset/images/rye_bread.png", german.get(3).getImagePath());
    }
}
