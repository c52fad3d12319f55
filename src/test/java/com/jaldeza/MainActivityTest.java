package com.jaldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.server.RecipesServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    static MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.main_activity_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        return activity;
    }

    static View cell(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.main_activity_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 6000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridShowsUnmoderatedRecipesWithTheirRatings() {
        RecipesServer.getInstance().setRating(PACKAGE, 1, 4f, null);
        RecipesServer.getInstance().setRating(PACKAGE, 1, 5f, null);
        MainActivity activity = launchMain();

        RecyclerView grid = activity.findViewById(R.id.main_activity_recycler_view);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressbar).getVisibility());
        View honeyCake = cell(activity, 1);
        assertEquals("Honey Cake", ((TextView) honeyCake.findViewById(R.id.recycler_view_cell_title_tv)).getText().toString());
        waitFor(() -> "2".equals(((TextView) cell(activity, 1).findViewById(R.id.ratingBar_count)).getText().toString()));
        assertEquals(4.5f, ((android.widget.RatingBar) cell(activity, 1).findViewById(R.id.ratingBar_indicator)).getRating(), 0.01f);
        assertEquals("Rye Bread", ((TextView) cell(activity, 3).findViewById(R.id.recycler_view_cell_title_tv)).getText().toString());
    }
}
