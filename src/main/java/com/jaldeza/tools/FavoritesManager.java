/*
 * Keeps favorite media as a set of ids written as strings, stored in SharedPreferences named after
 * this class. Each query reloads the set from storage, so no favorites are held in memory and
 * separate calls see each other's writes. Add and remove calls load the set, change it only when
 * needed, write it back, and then log an analytics event. Adding a Media object also saves that
 * media's keyword through the inherited KeywordHolder storage.
 */
package com.jaldeza.tools;

import android.content.Context;

import com.jaldeza.MediaAdapter.MediaItem;
import com.jaldeza.content.Media;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesManager extends KeywordHolder {

    /**
     * One eagerly created shared instance; all favorite data lives in preferences, not in fields.
     */
    private static FavoritesManager instance = new FavoritesManager();

    public static FavoritesManager getInstance() {
        return instance;
    }

    private Set<String> loadFavorites(Context context) {
        // When nothing has been stored yet, the empty default set is returned.
        return new PrefsReader(FavoritesManager.class.getSimpleName(), context).getStringSet("FAVORITES_KEY", new HashSet<String>());
    }

    private void saveFavorites(Set<String> favorites, Context context) {
        // The set is copied into a fresh set and the key is removed before being written again, so
        // the stored value is fully replaced.
        Set<String> toStore = new HashSet<>();
        toStore.addAll(favorites);
        new PrefsWriter(FavoritesManager.class.getSimpleName(), context).remove("FAVORITES_KEY");
        new PrefsWriter(FavoritesManager.class.getSimpleName(), context).putStringSet("FAVORITES_KEY", toStore);
    }

    /**
     * Keeps the input order and reloads the stored set once for each item, so the cost grows with
     * the list size.
     */
    public List<Media> filterFavorites(List<Media> mediaList, Context context) {
        final List<Media> favoritesMediaList = new ArrayList<>();
        for (Media media : mediaList) {
            if (isFavorite(media, context)) {
                favoritesMediaList.add(media);
            }
        }
        return favoritesMediaList;
    }

    public void addFavorite(int mediaIndex, Context context) {
        final Set<String> favorites = loadFavorites(context);
        final String key = String.valueOf(mediaIndex);
        // Adding an id that is already present writes nothing, but the analytics event is still
        // sent.
        if (!favorites.contains(key)) {
            favorites.add(key);
            saveFavorites(favorites, context);
        }
        Analytics.startEvent("addToFavorites").put("index", mediaIndex).send();
    }

    // Removes the item's media id from the favorites.
    public void removeFavorite(MediaItem mediaItem, Context context) {
        removeFavorite(mediaItem.media.getId(), context);
    }

    public void addFavorite(Media media, Context context) {
        addFavorite(media.getId(), context);
        // Only the keyword of the most recently added media is kept, overwriting the previous one;
        // removing a favorite leaves it unchanged.
        setKeyword(media.getKeyword());
    }

    public void removeFavorite(int mediaIndex, Context context) {
        final Set<String> favorites = loadFavorites(context);
        final String key = String.valueOf(mediaIndex);
        // Removing an absent id writes nothing, but the event is still logged.
        if (favorites.contains(key)) {
            favorites.remove(key);
            saveFavorites(favorites, context);
        }
        Analytics.startEvent("removeFromFavorites").put("index", mediaIndex).send();
    }

    public void removeFavorite(Media item, Context context) {
        removeFavorite(item.getId(), context);
    }

    public boolean isFavorite(MediaItem mediaItem, Context context) {
        return isFavorite(mediaItem.media.getId(), context);
    }

    public boolean isFavorite(int mediaIndex, Context context) {
        final Set<String> favorites = loadFavorites(context);
        final String key = String.valueOf(mediaIndex);
        // Lookup is by text: id 42 matches the stored entry "42".
        return favorites.contains(key);
    }

    public boolean isFavorite(Media media, Context context) {
        return isFavorite(media.getId(), context);
    }
}
