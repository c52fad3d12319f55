/*
 * Tests favourites in the grid, on the favourites screen and through the detail screen's result.
 * FavoritesManager keeps the favourite set across screens, so a heart tapped on one MainActivity
 * shows full on the next. The favourites screen lists whatever the manager holds when it opens.
 */
package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.google.common.util.concurrent.MoreExecutors;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.tools.FavoritesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FavoritesTest extends AppTestBase {

    /**
     * Gives the drawable resource the heart's background was created from, which tells an empty
     * heart from a full one.
     */
    static int heart(View cell) {
        return shadowOf(cell.findViewById(R.id.heart_btn).getBackground()).getCreatedFromResId();
    }

    static FavoriteActivity openFavorites(int... favourites) {
        // Favourites are added before any screen opens; then the main grid loads, and the
        // favourites list is waited on until it has rows.
        for (int index : favourites) FavoritesManager.getInstance().addFavorite(index, RuntimeEnvironment.getApplication());
        MainActivityTest.launchMain();
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    static String title(FavoriteActivity activity, int position) {
        return MainActivityTest.text(MainActivityTest.cell(activity, position), R.id.recycler_view_cell_title_tv);
    }

    @Test
    public void heartOnACellTogglesTheFavouriteKeptForANewScreen() {
        MainActivity activity = MainActivityTest.launchMain();
        View cell = MainActivityTest.cell(activity, 1);
        assertEquals(R.drawable.stiker_empty_heart, heart(cell));
        cell.findViewById(R.id.heart_btn).performClick();
        assertEquals(R.drawable.stiker_full_heart, heart(cell));
        // Hearting records the recipe's keyword and logs an analytics event that carries its
        // index.
        assertEquals("honey cake", FavoritesManager.getInstance().getKeyword());
        assertTrue(ShadowFlurryAgent.find("addToFavorites").contains("index=1"));

        // A fresh MainActivity still shows the heart full, so the favourite outlived the first
        // screen.
        MainActivity again = MainActivityTest.launchMain();
        View sameCell = MainActivityTest.cell(again, 1);
        assertEquals(R.drawable.stiker_full_heart, heart(sameCell));
        sameCell.findViewById(R.id.heart_btn).performClick();
        assertFalse(FavoritesManager.getInstance().isFavorite(1, again));
        assertEquals(R.drawable.stiker_empty_heart, heart(sameCell));
    }

    @Test
    public void favouritesScreenListsThemAndUnheartingRemovesARowWithUndo() {
        FavoriteActivity activity = openFavorites(0, 2);
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Cheese Pies", title(activity, 1));

        MainActivityTest.cell(activity, 0).findViewById(R.id.heart_btn).performClick();
        // The row goes only once the removal has been answered, and Undo on the snackbar brings it
        // back.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(FavoritesManager.getInstance().isFavorite(0, activity));
        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Undo restores Apple Pie to the top row and to the favourites.
        assertEquals("Apple Pie", title(activity, 0));
        assertTrue(FavoritesManager.getInstance().isFavorite(0, activity));
    }

    @Test
    public void twoAnswersForOneRowRemoveItOnce() {
        FavoriteActivity activity = openFavorites(0, 2);
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        // With a direct executor each tap is answered at once. Three quick taps on one row still
        // remove only that row, leaving Cheese Pies.
        ContentRepository.executor = MoreExecutors.newDirectExecutorService();
        View heart = MainActivityTest.cell(activity, 0).findViewById(R.id.heart_btn);
        for (int tap = 0; tap < 3; tap++) heart.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Cheese Pies", title(activity, 0));
    }

    @Test
    public void unlikingOnTheDetailScreenRemovesTheRowOnReturn() {
        FavoriteActivity activity = openFavorites(0, 2);
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        // Opens the detail screen for the second row, Cheese Pies.
        MainActivityTest.cell(activity, 1).findViewById(R.id.recycler_view_container).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // Returns 115, the code the detail screen sets after unliking, without running that
        // screen; the list then drops the row.
        shadowOf(activity).receiveResult(detail, 115, null);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Apple Pie", title(activity, 0));
    }
}
