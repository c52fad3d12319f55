/*
 * Reads the bundled book.json with Gson into recipe objects and turns them into Media for one
 * language. LoadBook has to come first, because toMedias only walks the recipes list that Gson
 * fills in. Each recipe's position in that list becomes its Media id.
 */
package com.cardsinformer.data;

import android.content.Context;

import com.google.gson.Gson;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationStatus;
import com.jaldeza.tools.CyrillicLanguages;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The recipe book bundled with the app as assets/book.json; each recipe carries its English and
 * Russian text.
 */
public class Book {

    private List<Recipe> recipes;

    /**
     * A missing or unreadable asset comes out as an IllegalStateException whose cause is the
     * IOException.
     */
    public static Book LoadBook(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("book.json"), "UTF-8")) {
            return new Gson().fromJson(reader, Book.class);
        } catch (IOException e) {
            throw new IllegalStateException("The bundled book can't be read", e);
        }
    }

    /**
     * Recipes in book order; the Russian text for Cyrillic languages, English otherwise.
     */
    public List<Media> toMedias(Context context, String language) {
        // Decided once for the whole call, so every recipe in the returned list uses the same
        // language.
        boolean cyrillic = CyrillicLanguages.isCyrillic(language);
        List<Media> medias = new ArrayList<>(recipes.size());
        for (int i = 0; i < recipes.size(); i++) {
            Recipe recipe = recipes.get(i);
            Text text = cyrillic ? recipe.ru : recipe.en;
            medias.add(new Media(i, text.title, text.content,
                    "file:///android_asset/images/" + recipe.image + ".png", recipe.keyword,
                    recipe.status == null ? ModerationStatus.UNMODERATED : recipe.status));
        }
        return medias;
    }

    private static class Recipe {
        String image;
        String keyword;
        ModerationStatus status;
        Text en;
        Text ru;
    }

    private static class Text {
        String title;
        List<String> content;
    }
}
