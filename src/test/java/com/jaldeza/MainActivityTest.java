/*
 * Tests the main grid and the ways MainActivity opens other screens: drawer and toolbar menus,
 * store and share links, the recipe of the day, and recipes chosen by an install referrer, a
 * stored campaign referrer or an index extra. Its static helpers launch the screen, lay out the
 * RecyclerView to reach a row, read a row's text and fake a Play Store install-referrer service.
 * DetailActivityTest and FavoritesTest reuse these helpers. Opened recipes are checked by reading
 * the Media extra from the started Intent.
 */
package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.material.navigation.NavigationView;
import com.jaldeza.content.Media;
import com.jaldeza.server.RecipesServer;
import com.lib.googleplayreferrerlibrary.ReferrerStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class MainActivityTest extends AppTestBase {

    static MainActivity launchMain() {
        return launchMainController().get();
    }

    static ActivityController<MainActivity> launchMainController() {
        // Returns only after the grid's adapter has rows, so callers can reach cells at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.main_activity_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Lays the grid or list out and gives the view of the row at that position. */
    static View cell(android.app.Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View cell(android.app.Activity activity, int position) {
        return cell(activity, R.id.main_activity_recycler_view, position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Installs a Play Store whose install-referrer service gives this referrer. */
    static void playStoreReferrer(String referrer) throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding that component yields this stub, which answers any request with a bundle holding
        // the given referrer under install_referrer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /**
     * Checks that the Intent targets DetailActivity, then takes the recipe from its serializable
     * extra_media.
     */
    static Media openedRecipe(Intent intent) {
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return (Media) intent.getSerializableExtra("extra_media");
    }

    @Test
    public void gridShowsUnmoderatedRecipesWithTheirRatings() {
        MainActivity activity = launchMain();

        RecyclerView grid = activity.findViewById(R.id.main_activity_recycler_view);
        // Four cells, though the book holds at least five recipes: the DENIED one is left out.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressbar).getVisibility());
        assertEquals("Apple Pie", text(cell(activity, 0), R.id.recycler_view_cell_title_tv));
        assertEquals("Rye Bread", text(cell(activity, 3), R.id.recycler_view_cell_title_tv));
        // Ratings arrive from the API after the titles, so the test waits for recipe 0's vote
        // count; its two votes average 4.5.
        waitFor(() -> "2".equals(text(cell(activity, 0), R.id.ratingBar_count)));
        assertEquals(4.5f, ((RatingBar) cell(activity, 0).findViewById(R.id.ratingBar_indicator)).getRating(), 0.01f);
        // A recipe with no votes shows a count of 0.
        assertEquals("0", text(cell(activity, 1), R.id.ratingBar_count));
    }

    @Test
    public void drawerAndMenuOpenTheScreensAndBackClosesTheDrawerFirst() {
        MainActivity activity = launchMain();
        // Waits for the server config, which the other-apps link below depends on.
        waitFor(() -> RecipesServer.getInstance().hasConfig());
        ShadowActivity shadow = shadowOf(activity);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer and leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitFor(() -> {
            // Calling computeScroll steps the drawer's closing until isDrawerOpen turns false.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });

        navigation.getMenu().performIdentifierAction(R.id.nav_search, 0);
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_favorite, 0);
        assertEquals(FavoriteActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_favorite_btn);
        assertEquals(FavoriteActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Rate opens this package's store page, and share sends a text that ends with that page's
        // id.
        navigation.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE,
                shadow.getNextStartedActivity().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=" + PACKAGE));
        navigation.getMenu().performIdentifierAction(R.id.nav_show_other_apps, 0);
        // The other-apps link comes from the default server config.
        assertEquals("https://store.example/developer/sample-recipes", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void otherAppsFallsBackToTheDeveloperPageWithoutAMarketLink() throws Exception {
        MainActivity activity = launchMain();
        // A zapLinkMarketHome that isn't a link makes the item fall back to the store's developer
        // page.
        useApiWith("{\"configs\": {\"" + PACKAGE + "\": {\"zapLinkMarketHome\": \"not a link\"}}}");
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_show_other_apps, 0);
        assertEquals("https://play.google.com/store/apps/developer?id=sampleappstudio",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void recipeOfTheDayIsTheSameRecipeAllDay() {
        MainActivity activity = launchMain();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Opening the recipe of the day twice gives the same id, because it stays fixed for the
        // day.
        navigation.getMenu().performIdentifierAction(R.id.nav_best, 0);
        Media first = openedRecipe(shadowOf(activity).getNextStartedActivity());
        navigation.getMenu().performIdentifierAction(R.id.nav_best, 0);
        assertEquals(first.getId(), openedRecipe(shadowOf(activity).getNextStartedActivity()).getId());
    }

    @Test
    public void installReferrerOpensItsRecipeOnceThenIsStoredAsUsed() throws Exception {
        // The referrer 3 names recipe 3. After it opens, the stored referrer becomes USED and an
        // event carrying the index is logged.
        playStoreReferrer("3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, openedRecipe(shadowOf(activity).getNextStartedActivity()).getId());
        assertEquals("USED", ReferrerStore.getReferrer(activity));
        assertTrue(ShadowFlurryAgent.find("Referrer1 Oened").contains("index=3"));

        // A second launch finds USED and opens nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void campaignReferrerAndIndexExtraOpenTheirRecipe() {
        // A referrer already stored with utm_campaign=3 opens recipe 3 and is marked USED in the
        // same way.
        ReferrerStore.storeReferrer(RuntimeEnvironment.getApplication(), "utm_source=x&utm_campaign=3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, openedRecipe(shadowOf(activity).getNextStartedActivity()).getId());
        assertEquals("USED", ReferrerStore.getReferrer(activity));

        // The KEY_INDEX_TO_OPEN extra opens that recipe directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("KEY_INDEX_TO_OPEN", 2);
        MainActivity direct = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(2, openedRecipe(shadowOf(direct).getNextStartedActivity()).getId());
    }

    @Test
    public void malformedReferrerLogsAnErrorAndOpensNothing() throws Exception {
        // A campaign with no value opens nothing, logs a Referrer Error event and leaves the
        // stored referrer as it was rather than USED.
        playStoreReferrer("utm_source=x&utm_campaign");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowFlurryAgent.find("Referrer Error").contains("referrer=utm_source=x&utm_campaign"));
        assertEquals("utm_source=x&utm_campaign", ReferrerStore.getReferrer(activity));
    }
}
