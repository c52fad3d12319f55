/*
 * Searches recipes by title in the local media list and also, for queries of three or more
 * characters, on the recipe server, reporting through a SearchCallback. Local matches become
 * FindResultItem entries cached per lowercase query, and a remote answer is sorted by title and
 * appended after any cached local matches. lastQuery holds the latest query, so a remote answer
 * whose keyword no longer matches is dropped. One search can therefore call the callback twice.
 * Until setMediaList has been called, the local part reports onError.
 */
package com.jaldeza.c;

import android.content.Context;

import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.content.Media;
import com.jaldeza.server.RecipesServer;
import com.jaldeza.server.models.FindResultItem;
import com.jaldeza.tools.KeywordHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchManager extends KeywordHolder {

    private static SearchManager instance;

    private List<Media> mediaList;

    private Map<String, List<FindResultItem>> resultCache = new HashMap<>();

    String lastQuery = "";

    public static SearchManager getInstance() {

        if (instance == null) {
            instance = new SearchManager();
        }

        return instance;

    }

    /**
     * Builds one local result for media and appends it to the cached list for query, creating that
     * entry on the first match. The snippet is the first paragraph longer than 50 characters, cut
     * to 200. A 300-character paragraph gives its first 200 characters, an 80-character one is
     * kept whole, and a recipe with no such paragraph gives an empty snippet. Newlines then become
     * spaces.
     */
    private void cacheMatch(String query, Media media, Context context) {

        List<FindResultItem> results = resultCache.get(query);

        if (results == null) {
            results = new ArrayList<>();
        }

        String text = "";

        for (String para : media.getContent()) {

            if (para.length() > 50) {

                if (para.length() > 200) {
                    text = para.substring(0, 200);
                } else {
                    text = para;
                }

                break;

            }

        }

        text = text.replace("\n", " ");

        // Local results carry the app name as their source, the local flag set to true, and the
        // lowercase query as their keyword.
        FindResultItem result = new FindResultItem(context.getResources().getString(R.string.app_name),
                media.getId(), null, true, query, media.getTitle(),
                text, null, media.getImagePath());

        results.add(result);

        resultCache.put(query, results);

    }

    public void setMediaList(List<Media> mediaList) {

        // Copied, so later changes to the caller's list do not change what is searched.
        this.mediaList = new ArrayList<>(mediaList);

    }

    private void notifyError(String query, Throwable error, SearchCallback callback) {

        if (callback != null) {
            callback.onError(query, error);
        }

    }

    private void notifyResults(List<FindResultItem> results, SearchCallback callback) {

        if (callback != null) {
            callback.onResults(results);
        }

    }

    public void search(String query, String language, final Context context, final SearchCallback callback) {

        // Lowercased once, so the cache keys and the title match both ignore case.
        lastQuery = query.toLowerCase();

        if (lastQuery.length() >= 3) {

            // Вебсервисный поиск.

            RecipesServer.getInstance().findItems(lastQuery, 10, language,
                    context.getPackageName(), new SearchCallback() {

                @Override
                public void onResults(List<FindResultItem> results) {

                    // Only the first result's keyword is compared with the current lastQuery; an
                    // empty answer passes.
                    if (results.size() > 0 && !lastQuery.equals(results.get(0).getKeyWord())) {
                        // Заезженный набор результатов.
                        return;
                    }

                    if (resultCache.containsKey(lastQuery)) {

                        // The cached list is copied, so appending the remote results leaves only
                        // local matches in the cache.
                        List<FindResultItem> currentResults = new ArrayList<>(resultCache.get(lastQuery));

                        Collections.sort(results, new Comparator<FindResultItem>() {
                            @Override
                            public int compare(FindResultItem lhs, FindResultItem rhs) {
                                // String.compareTo orders by character code, so titles starting
                                // with capitals sort before those starting with lowercase letters.
                                return lhs.getTitle().compareTo(rhs.getTitle());
                            }
                        });

                        currentResults.addAll(results);

                        notifyResults(currentResults, callback);

                    } else {

                        Collections.sort(results, new Comparator<FindResultItem>() {
                            @Override
                            public int compare(FindResultItem lhs, FindResultItem rhs) {
                                return lhs.getTitle().compareTo(rhs.getTitle());
                            }
                        });

                        notifyResults(results, callback);

                    }

                }

                // Remote failures are not passed on to the caller.
                @Override
                public void onError(String keyword, Throwable error) {

                }

            });

        }

        // Локальный поиск.

        if (mediaList == null) {
            // The error carries "No medias" in the query slot and a null Throwable.
            notifyError("No medias", null, callback);
            return;
        }

        // A cached query is answered with the cached list itself, without rescanning.
        if (resultCache.containsKey(lastQuery)) {
            notifyResults(resultCache.get(lastQuery), callback);
            return;
        }

        for (int i = 0; i < mediaList.size(); i++) {

            Media m = mediaList.get(i);

            if (m.getTitle().toLowerCase().contains(lastQuery)) {
                cacheMatch(lastQuery, m, context);
            }
        }

        // A query with no match leaves no cache entry, so the next identical search scans the list
        // again.
        notifyResults(resultCache.containsKey(lastQuery) ? resultCache.get(lastQuery) : new ArrayList<FindResultItem>(), callback);

    }

    public interface SearchCallback {

        void onResults(List<FindResultItem> results);

        void onError(String keyword, Throwable error);

    }

}
