package com.jaldeza;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;

import org.junit.Test;

/**
 * The README's start, not part of the tests: creates App and launches MainActivity under
 * Robolectric, with the recipes API replacement on loopback, and prints the grid it shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.launchMain();
        // Cell 0 has votes in the default data, so its count leaving "0" means the ratings have
        // arrived. Printing sooner would show every recipe with zero votes.
        waitFor(() -> !"0".equals(((TextView) MainActivityTest.cell(activity, 0).findViewById(R.id.ratingBar_count)).getText()));
        RecyclerView grid = activity.findViewById(R.id.main_activity_recycler_view);
        System.out.println(activity.getTitle() + ": " + grid.getAdapter().getItemCount() + " recipes");
        // cell lays the grid out for each row, so every position here has a view holder.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = MainActivityTest.cell(activity, i);
            System.out.println(((TextView) cell.findViewById(R.id.recycler_view_cell_title_tv)).getText()
                    + "  rating " + ((RatingBar) cell.findViewById(R.id.ratingBar_indicator)).getRating()
                    + " from " + ((TextView) cell.findViewById(R.id.ratingBar_count)).getText() + " votes");
        }
    }
}
