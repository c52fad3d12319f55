/*
 * Lists the user's favorite recipes in a grid. onStart starts one load through ContentRepository
 * when nothing is loaded yet and the user is logged in. The result is narrowed by
 * FavoritesManager, filtered by moderation status and handed to MediaAdapter on the main thread,
 * and the list is hidden when it is empty. onResume fetches ratings from RecipesServer each time,
 * and a detail screen's result 115 makes the adapter update after a short delay.
 */
package com.jaldeza;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.content.BookLoadCallback;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationStatus;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.server.RecipesServer;
import com.jaldeza.server.models.RecipesRating;
import com.jaldeza.tools.FavoritesManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FavoriteActivity extends BaseActivity {

    ContentRepository repository;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    MediaAdapter adapter;
    /**
     * Guards against repeat loads: onStart starts a load only from NOT_LOADED, LOADING blocks
     * another while one runs, and an error returns the state to NOT_LOADED so the next onStart
     * retries. It is volatile because the load callback may write it from outside the main thread.
     */
    volatile LoadState loadState = LoadState.NOT_LOADED;

    @Override
    protected void initViews() {
        recyclerView = findViewById(R.id.main_activity_recycler_view);
        progressBar = findViewById(R.id.loading_progressbar);
    }

    private void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setListHidden(boolean hidden) {
        recyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * 115 is the result DetailActivity sets when a favorite is removed. The adapter update is
     * posted 300ms later through a handler on this thread.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 115) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.handleDetailResult(resultCode);
                    adapter.notifyDataSetChanged();
                }
            }, 300);
        }
    }

    /**
     * Re-reads the column count from resources after a rotation and installs a new grid manager;
     * portrait and landscape take the same path.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int numberOfColumns = getResources().getInteger(R.integer.columns);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = ContentRepository.getInstance();
        initLayout(this, R.layout.activity_favorite);

        setTitle(R.string.favorite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        adapter = new MediaAdapter(this);
        int numberOfColumns = getResources().getInteger(R.integer.columns);
        recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
        recyclerView.setAdapter(adapter);
        recyclerView.setTag("FavoriteActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so ratings refresh after returning from a detail screen; on
        // failure the adapter keeps its current ratings.
        RecipesServer.getInstance().loadRating(getPackageName(), new RecipesServer.RatingCallback() {
            @Override
            public void onLoaded(final RecipesRating ratingContainer) {
                adapter.setRatings(ratingContainer);
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loadState == LoadState.NOT_LOADED && repository.isLoggedIn())
            loadFavorites();
    }

    private void loadFavorites() {
        loadState = LoadState.LOADING;
        showProgress(true);
        repository.loadBooks(this, new BookLoadCallback() {
            @Override
            public void onLoaded(List<Media> list) {
                loadState = LoadState.LOADED;
                final List<Media> filteredFavorites = FavoritesManager.getInstance()
                        .filterFavorites(list, FavoriteActivity.this);
                for (Iterator<Media> iterator = filteredFavorites.iterator(); iterator.hasNext(); ) {
                    Media recipe = iterator.next();
                    // Keeps only recipes whose moderation status is UNMODERATED. Removal goes
                    // through the iterator so the list is not modified behind the loop.
                    if (recipe.getModerationStatus() != ModerationStatus.UNMODERATED)
                        iterator.remove();
                }

                // The adapter and views are touched only inside this runnable on the main thread;
                // the ratings cached in RecipesServer are applied together with the items.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(filteredFavorites);
                        setListHidden(adapter.isEmpty());
                        showProgress(false);
                        adapter.setRatings(RecipesServer.getInstance().getRating());
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                loadState = LoadState.NOT_LOADED;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        // An IOException, thrown directly or as the cause, shows the connection
                        // message; any other exception shows its localized message.
                        if (e instanceof IOException || (e.getCause() != null && e.getCause() instanceof IOException))
                            message = getString(R.string.error_connection_message);
                        else
                            message = e.getLocalizedMessage();
                        showError(message);
                        setListHidden(adapter.isEmpty());
                        showProgress(false);
                    }
                });

            }
        });
    }

    private enum LoadState {NOT_LOADED, LOADING, LOADED}
}
