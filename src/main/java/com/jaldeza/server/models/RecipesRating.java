/*
 * Per-recipe ratings keyed by recipe index, as decoded from the rating response; contains returns
 * false when the map is absent.
 */
package com.jaldeza.server.models;

import java.util.Map;

public class RecipesRating {
    private Map<Integer, RecipeRating> ratingMap;

    public boolean contains(int recipe) {
        return ratingMap == null ? false : ratingMap.containsKey(recipe);
    }

    public RecipeRating getRating(int recipe) {
        return ratingMap.get(recipe);
    }

    public static class RecipeRating {
        public float averageRating;
        public int voterCount;
    }
}
