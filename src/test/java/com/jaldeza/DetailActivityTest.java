/*
 * Drives the recipe detail screen as a user would: opening it from a grid cell, reading its
 * content blocks, tapping the heart, rating, sharing, and leaving it for an interstitial or a
 * fallback link. Each test launches MainActivity, clicks a cell, takes the Intent that click
 * started and builds DetailActivity from it, so the detail screen receives the same extras the app
 * sends. Ratings go to the replacement recipes API, and its answers are awaited with waitFor.
 */
package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ebooklib.engine.vypechka_20.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.common.util.concurrent.MoreExecutors;
import com.jaldeza.a.RatingManager;
import com.jaldeza.c.SearchManager;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.tools.FavoritesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class DetailActivityTest extends AppTestBase {

    /** Taps the grid cell of a recipe and opens the detail screen it asks for. */
    static ActivityController<DetailActivity> openFromGrid(int position) {
        // launchMain has already waited for the grid to fill, so the cell exists; clicking its
        // container runs the real click handler that builds the Intent.
        MainActivity main = MainActivityTest.launchMain();
        MainActivityTest.cell(main, position).findViewById(R.id.recycler_view_container).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so the screen is fully shown
        // when returned.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /**
     * Child 0 of content_rl is the title, so index 1 is the first content block.
     */
    static ViewGroup block(DetailActivity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content_rl)).getChildAt(index);
    }

    @Test
    public void detailShowsHeaderTitleBlocksInOrderHeartRatingAndBanner() {
        // Saved before opening so the screen finds an earlier rating for recipe 0.
        RatingManager.getInstance(RuntimeEnvironment.getApplication()).saveRating(0, "Apple Pie", 4f);
        DetailActivity activity = openFromGrid(0).get();

        ViewGroup content = activity.findViewById(R.id.content_rl);
        assertEquals("Apple Pie", ((TextView) content.getChildAt(0)).getText().toString());
        // The title plus one child per content block.
        assertEquals(5, content.getChildCount());
        assertTrue(((TextView) block(activity, 1).getChildAt(0)).getText().toString().startsWith("Ingredients:"));
        assertEquals("Rub the butter into the flour and sugar.\nAdd the eggs and knead a soft dough.",
                ((TextView) block(activity, 3).getChildAt(0)).getText().toString());
        // Image blocks are filled in later, so wait until this block holds its ImageView.
        waitFor(() -> block(activity, 2).getChildCount() == 1);
        assertTrue(block(activity, 2).getChildAt(0) instanceof ImageView);
        ImageView header = activity.findViewById(R.id.detail_media_thumbnail);
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable);

        // Recipe 0 is not a favourite, so the heart shows the empty drawable.
        assertEquals(R.drawable.stiker_empty_heart_vert,
                shadowOf(activity.findViewById(R.id.like_btn).getBackground()).getCreatedFromResId());
        assertEquals("You rated this recipe 4.0", ((TextView) activity.findViewById(R.id.tv_rate)).getText().toString());
        assertTrue(((ViewGroup) activity.findViewById(R.id.rl_ads_info_frag)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void likeButtonAddsAndRemovesTheFavouriteWithResult115() {
        DetailActivity activity = openFromGrid(2).get();
        activity.findViewById(R.id.like_btn).performClick();
        // Liking records the recipe's keyword, here the keyword of recipe 2.
        assertTrue(FavoritesManager.getInstance().isFavorite(2, activity));
        assertEquals("cheese pies", FavoritesManager.getInstance().getKeyword());
        assertEquals(R.drawable.stiker_full_heart_vert,
                shadowOf(activity.findViewById(R.id.like_btn).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.like_btn).performClick();
        assertFalse(FavoritesManager.getInstance().isFavorite(2, activity));
        // After the second click the recipe is no longer a favourite and the result code is 115.
        assertEquals(115, shadowOf(activity).getResultCode());
    }

    @Test
    public void unlikingThenBackLeavesTheGridCellWithoutItsSpinner() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.launchMainController();
        MainActivity main = controller.get();
        // A direct executor runs repository work on the calling thread, so the store answers
        // without a wait.
        ContentRepository.executor = MoreExecutors.newDirectExecutorService();
        MainActivityTest.cell(main, 2).findViewById(R.id.recycler_view_container).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main is paused first, as it would be once the detail screen covers it.
        controller.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.like_btn).performClick();
        detail.findViewById(R.id.like_btn).performClick();
        detail.onBackPressed();
        // Hands main the detail screen's result directly, as Android would on return.
        shadowOf(main).receiveResult(intent, shadowOf(detail).getResultCode(), null);
        // A new server with two votes for recipe 2, so the refresh on resume has a count to show.
        useApiWith("{\"votes\": {\"" + PACKAGE + "\": {\"2\": [4, 5]}}}");
        controller.resume();
        waitFor(() -> "2".equals(MainActivityTest.text(MainActivityTest.cell(main, 2), R.id.ratingBar_count)));
        // Once that count shows, the cell's spinner must be hidden and its title still in place.
        assertEquals(View.GONE, MainActivityTest.cell(main, 2).findViewById(R.id.recycler_view_loader).getVisibility());
        assertEquals("Cheese Pies", MainActivityTest.text(MainActivityTest.cell(main, 2), R.id.recycler_view_cell_title_tv));
    }

    @Test
    public void ratingIsSentSavedShownAndThenInTheGrid() {
        DetailActivity activity = openFromGrid(1).get();
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(4f);
        // The bar stays disabled while the rating is being sent.
        assertFalse(activity.findViewById(R.id.rating_bar).isEnabled());
        TextView rated = activity.findViewById(R.id.tv_rate);
        waitFor(() -> rated.getText().length() > 0);
        assertEquals("You rated this recipe 4.0", rated.getText().toString());
        assertEquals("Thank you, your rating was sent", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.rating_bar).isEnabled());
        // The accepted rating is also saved locally.
        assertEquals(4f, RatingManager.getInstance(activity).getRating(1), 0f);

        MainActivity main = MainActivityTest.launchMain();
        // A new main screen shows the single vote this rating added to recipe 1.
        waitFor(() -> "1".equals(MainActivityTest.text(MainActivityTest.cell(main, 1), R.id.ratingBar_count)));
        assertEquals(4f, ((RatingBar) MainActivityTest.cell(main, 1).findViewById(R.id.ratingBar_indicator)).getRating(), 0f);
    }

    @Test
    public void refusedRatingToastsTheErrorAndReenablesTheBar() {
        DetailActivity activity = openFromGrid(1).get();
        RatingBar bar = activity.findViewById(R.id.rating_bar);
        bar.setRating(3f);
        waitFor(bar::isEnabled);
        // The server refuses a rating of 0, so the toast shows its error and the saved rating
        // stays at 3.
        bar.setRating(0f);
        waitFor(bar::isEnabled);
        assertEquals("Error: java.lang.Throwable: recipe or rating out of range", ShadowToast.getTextOfLatestToast());
        assertEquals(3f, RatingManager.getInstance(activity).getRating(1), 0f);
    }

    @Test
    public void shareSendsTheTitleAndAStoreLinkWithTheRecipeIndex() {
        DetailActivity activity = openFromGrid(3).get();
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Look at this recipe: Rye Bread\n"));
        // The store link's referrer carries the recipe index, 3, as its campaign.
        assertTrue(text.endsWith("details?id=" + PACKAGE + "&referrer=utm_source%3Dgoogle-play%26utm_medium%3Dorganic%26utm_campaign%3D3"));
    }

    static InterstitialAd interstitial(DetailActivity activity) throws Exception {
        // Reads BaseActivity's private interstitialAd field by reflection.
        Field field = BaseActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(activity);
    }

    @Test
    public void secondVisitShowsTheInterstitialOnLeaving() throws Exception {
        // A complete first visit, closed down, makes the next detail screen the second visit.
        openFromGrid(0).pause().stop().destroy();
        ActivityController<DetailActivity> second = openFromGrid(1);
        InterstitialAd ad = interstitial(second.get());
        assertTrue(ad.isLoaded());
        second.pause();
        // Pausing uses up the loaded ad, and no link is opened in its place.
        assertFalse(ad.isLoaded());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void secondVisitOpensTheFallbackLinkWithTheSearchKeyword() throws Exception {
        // With a zapLink in the server config, the second visit has no interstitial, and leaving
        // opens that link instead.
        useApiWith("{\"configs\": {\"" + PACKAGE + "\": {\"zapLink\": \"https://fallback.example/recipes\"}}}");
        SearchManager.getInstance().setKeyword("pie");
        // The favourites keyword is set too, but the link carries only the search keyword.
        FavoritesManager.getInstance().setKeyword("rye bread");
        openFromGrid(0).pause().stop().destroy();
        ActivityController<DetailActivity> second = openFromGrid(1);
        assertNull(interstitial(second.get()));
        second.pause();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://fallback.example/recipes?keyword=pie", link.getDataString());
        // BrowserHelper starts it as a new task.
        assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
