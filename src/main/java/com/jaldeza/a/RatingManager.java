/*
 * Stores per-recipe ratings as floats in a preferences store named after this class, written
 * through PrefsWriter and read through PrefsReader, behind a lazily created singleton. A rating of
 * 4.0 or above also records the given keyword through setKeyword.
 */
package com.jaldeza.a;

import android.content.Context;

import com.jaldeza.tools.KeywordHolder;
import com.jaldeza.tools.PrefsReader;
import com.jaldeza.tools.PrefsWriter;

public class RatingManager extends KeywordHolder {

    private static RatingManager instance;

    private PrefsWriter ratingStore;

    private PrefsReader ratingCache;

    private RatingManager(Context context) {

        ratingStore = new PrefsWriter(RatingManager.class.getSimpleName(), context);

        ratingCache = new PrefsReader(RatingManager.class.getSimpleName(), context);

    }

    public static RatingManager getInstance(Context context) {

        if (instance == null) {
            // Built from the application context; later calls reuse this first instance whatever
            // context they pass.
            instance = new RatingManager(context.getApplicationContext());
        }

        return instance;

    }

    public void saveRating(int recipeID, String keyword, float rating) {

        ratingStore.putFloat(String.valueOf(recipeID), rating);

        if (rating >= 4.0F) {
            setKeyword(keyword);
        }

    }

    public boolean isRated(int recipeID) {

        // -1 marks a missing entry, so any stored rating of 0 or more counts as rated.
        return ratingCache.getFloat(String.valueOf(recipeID), -1.0F) >= 0.0F;

    }

    public float getRating(int recipeID) {

        // A recipe with no stored rating reads as 5.0.
        return ratingCache.getFloat(String.valueOf(recipeID), 5.0F);

    }

}
