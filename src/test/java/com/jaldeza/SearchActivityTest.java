/*
 * Robolectric tests of the search screen. Each test launches the main activity first, builds
 * SearchActivity, types a query into the toolbar's SearchView and reads the results RecyclerView
 * row by row through MainActivityTest's cell and text helpers. Results arrive in two steps: the
 * list first holds two rows, and more rows are appended later. The tests check the order of hits
 * and the underlined keyword, what tapping a row starts, and the store-page fallback. The last
 * test calls SearchManager directly to show that results from a superseded query never reach the
 * callback.
 */
package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.c.SearchManager;
import com.jaldeza.server.models.FindResultItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SearchActivityTest extends AppTestBase {

    static SearchActivity search(String query) {
        MainActivityTest.launchMain();
        // setup() takes the activity through create, start and resume, so the toolbar menu exists
        // before searchView looks it up.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // With submit false the query is only typed, not submitted, so the results must come from
        // the text-change path alone.
        searchView(activity).setQuery(query, false);
        return activity;
    }

    static SearchView searchView(SearchActivity activity) {
        waitFor(() -> true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search_bar menu item's action view must be the androidx SearchView; a framework
        // SearchView would fail this cast.
        return (SearchView) toolbar.getMenu().findItem(R.id.search_bar).getActionView();
    }

    static List<String> titles(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.search_activity_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are fetched by adapter position, so the returned list keeps the adapter's
            // order, with surrounding whitespace trimmed from each preview text.
            titles.add(MainActivityTest.text(MainActivityTest.cell(activity, R.id.search_activity_recycler_view, i), R.id.tv_recipe_preview).trim());
        }
        return titles;
    }

    static void tap(SearchActivity activity, int position) {
        MainActivityTest.cell(activity, R.id.search_activity_recycler_view, position).performClick();
    }

    @Test
    public void queryListsLocalHitsThenSiblingAppsHitsByTitle() {
        SearchActivity activity = search("pie");
        RecyclerView list = activity.findViewById(R.id.search_activity_recycler_view);
        // This count is read straight after typing the query, before any waiting, so only the
        // first two rows are present yet.
        assertEquals(2, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The first batch gives Apple Pie and Cheese Pies; Cherry Pie and Meat Pie are appended
        // after them rather than merged by title.
        assertEquals("[Apple Pie, Cheese Pies, Cherry Pie, Meat Pie]", titles(activity).toString());
        // Row 2 is one of the later rows, and its icon counts as loaded only once the ImageView
        // holds a BitmapDrawable.
        waitFor(() -> ((ImageView) MainActivityTest.cell(activity, R.id.search_activity_recycler_view, 2)
                .findViewById(R.id.iv_recipe_img)).getDrawable() instanceof BitmapDrawable);
        CharSequence title = ((TextView) MainActivityTest.cell(activity, R.id.search_activity_recycler_view, 0)
                .findViewById(R.id.tv_recipe_preview)).getText();
        // Indexing [0] throws if the title carries no UnderlineSpan. For "Apple Pie" the span runs
        // from 6 to 9 and gives "Pie", in the title's own case even though the query was lowercase
        // "pie".
        UnderlineSpan underline = ((Spanned) title).getSpans(0, title.length(), UnderlineSpan.class)[0];
        assertEquals("Pie", title.subSequence(((Spanned) title).getSpanStart(underline), ((Spanned) title).getSpanEnd(underline)).toString());

        // The row view is kept before the query is cleared, so the click below lands on a hit that
        // is no longer listed and must start nothing.
        View hit = MainActivityTest.cell(activity, R.id.search_activity_recycler_view, 0);
        searchView(activity).setQuery("", false);
        assertEquals(0, list.getAdapter().getItemCount());
        hit.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingAHitOpensItsRecipeHereOrInItsApp() {
        SearchActivity activity = search("pie");
        waitFor(() -> titles(activity).size() == 4);
        tap(activity, 1);
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, MainActivityTest.openedRecipe(local).getId());
        // After the tap the keyword held by SearchManager is the tapped title, "Cheese Pies", not
        // the typed "pie".
        assertEquals("Cheese Pies", SearchManager.getInstance().getKeyword());

        tap(activity, 2);
        Intent sibling = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.recipes.pies", MainActivity.class.getName()), sibling.getComponent());
        // The default of -1 makes a missing KEY_INDEX_TO_OPEN extra fail the check instead of
        // passing as 0.
        assertEquals(1, sibling.getIntExtra("KEY_INDEX_TO_OPEN", -1));
    }

    @Test
    public void siblingAppMissingOpensItsStorePageWithTheCampaign() {
        SearchActivity activity = search("meat");
        waitFor(() -> titles(activity).size() == 1);
        // With activity checking on, starting an intent that no registered activity resolves
        // throws, so the sibling app's component cannot open. Only the browser registered below,
        // with an https VIEW filter, can take the store URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        tap(activity, 0);
        // The referrer value is URL-encoded, with %3D for '=' and %26 for '&', so it holds
        // utm_source, utm_medium and utm_campaign as a single parameter.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.recipes.pies&referrer="
                        + "utm_source%3Dgoogle-play%26utm_medium%3Dorganic%26utm_campaign%3D0",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStaleBatchOfSiblingHitsIsDropped() {
        MainActivityTest.launchMain();
        List<List<FindResultItem>> delivered = new ArrayList<>();
        SearchManager.SearchCallback callback = new SearchManager.SearchCallback() {
            @Override
            public void onResults(List<FindResultItem> results) {
                delivered.add(results);
            }

            @Override
            public void onError(String keyword, Throwable error) {
            }
        };
        SearchManager.getInstance().search("pie", "en", RuntimeEnvironment.getApplication(), callback);
        SearchManager.getInstance().search("soup", "en", RuntimeEnvironment.getApplication(), callback);
        // Three deliveries are awaited for two queries. The third must start with Pumpkin Soup, so
        // the last batch to land belongs to the second query.
        waitFor(() -> delivered.size() == 3);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) waitFor(() -> true);
        assertEquals(3, delivered.size());
        assertEquals("Pumpkin Soup", delivered.get(2).get(0).getTitle());
    }
}
