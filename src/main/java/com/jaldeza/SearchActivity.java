/*
 * Searches recipes from this app and others: each query change goes to SearchResultsAdapter, which
 * also logs submitted queries. Tapping a local result opens DetailActivity with the recipe at the
 * result's index in this app's book. Other results first try the other app's MainActivity with
 * KEY_INDEX_TO_OPEN. If that launch throws, the tap opens that app's store page with the index
 * packed into an install referrer, the form MainActivity.handleReferrer reads. Each tap is logged,
 * and its title becomes the SearchManager keyword that BaseActivity uses for ads and the fallback
 * link.
 */
package com.jaldeza;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cardsinformer.data.Book;
import com.ebooklib.engine.vypechka_20.R;
import com.jaldeza.c.SearchManager;
import com.jaldeza.c.SearchResultsAdapter;
import com.jaldeza.server.models.FindResultItem;
import com.jaldeza.tools.Analytics;

import java.util.Locale;

public class SearchActivity extends AppCompatActivity{

    private RecyclerView resultsList;

    private SearchView searchView;

    /**
     * Targets the class name of this app's MainActivity inside the result's package, so the other
     * app must have a class of the same name. If it cannot be started, startActivity throws
     * ActivityNotFoundException, which onItemClick catches.
     */
    private void openInMainActivity(FindResultItem result)
    {
        Intent intent = new Intent();
        intent.putExtra("KEY_INDEX_TO_OPEN", result.getRecipeIndex());
        intent.setComponent(new ComponentName(result.getPackagename(), MainActivity.class.getName()));
        startActivity(intent);
    }

    private void openMarketLink(FindResultItem result)
    {
        // The referrer travels inside the id value. For package p.q and index 5, the URL ends with
        // p.q&referrer=utm_source%3Dgoogle-play%26utm_medium%3Dorganic%26utm_campaign%3D5, the
        // encoded utm_campaign form that handleReferrer parses.
        String packagename = result.getPackagename() + "&referrer=utm_source%3Dgoogle-play%26utm_medium%3Dorganic%26utm_campaign%3D" + result.getRecipeIndex();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
            startActivity(intent);
            Analytics.startEvent("SearchOpeningMarketLink").put("index", result.getRecipeIndex())
                    .put("OpenedPackagename", result.getPackagename())
                    .send();
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
            Analytics.startEvent("SearchOpeningGooglePlayLink").put("index", result.getRecipeIndex())
                    .put("OpenedPackagename", result.getPackagename())
                    .send();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultsList = findViewById(R.id.search_activity_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        resultsList.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        resultsList.setItemAnimator(itemAnimator);

        SearchResultsAdapter adapter = new SearchResultsAdapter(this, new SearchResultsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FindResultItem result) {
                // Local results index into this app's book in the device language, like
                // MainActivity.openRecipe, but the detail screen starts without a request code.
                if(result.isLocal()) {
                    Intent intent = new Intent(SearchActivity.this, DetailActivity.class);
                    intent.putExtra("KEY_FORCE_SHOW_TOP_BUTTONS", true);
                    intent.putExtra("extra_media", Book.LoadBook(SearchActivity.this).toMedias(SearchActivity.this, Locale.getDefault().getLanguage()).get(result.getRecipeIndex()));
                    SearchActivity.this.startActivity(intent);
                }
                else
                {
                    // open the recipe in the installed app, or its store page if that fails
                    try
                    {
                        // Any failure to start the other app falls back to its store page, and the
                        // SearchDirectOpening event is sent only when the launch succeeds.
                        openInMainActivity(result);
                        Analytics.startEvent("SearchDirectOpening").put("index", result.getRecipeIndex())
                                .put("OpenedPackagename", result.getPackagename())
                                .send();

                    }catch (Exception e)
                    {
                        openMarketLink(result);
                    }

                }
                Analytics.startEvent("Search").put("recipeTitle", result.getTitle())
                        .put("name", result.getName())
                        .put("isLocal", result.isLocal())
                        .put("searchResultPackage", result.getPackagename())
                        .send();
                // Set after every tap, local or not, so later ad requests and fallback links in
                // BaseActivity use this title.
                SearchManager.getInstance().setKeyword(result.getTitle());
            }
        });
        resultsList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_activity_menu, menu);


        MenuItem searchItem = menu.findItem(R.id.search_bar);
        searchView = (SearchView)searchItem.getActionView();
        // Kept expanded and given the full toolbar width, so the field is open and ready for
        // typing.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchResultsAdapter adapter = (SearchResultsAdapter) resultsList.getAdapter();
                adapter.logSubmittedQuery(query);
                // Returning false lets SearchView apply its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                SearchResultsAdapter adapter = (SearchResultsAdapter) resultsList.getAdapter();
                // Each keystroke updates the results, so searching needs no submit.
                adapter.updateQuery(newText);
                return false;
            }
        });

        searchView.requestFocus();

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search field lives in this item's action view, so a tap on the item itself is
        // consumed here.
        if (item.getItemId() == R.id.search_bar) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
