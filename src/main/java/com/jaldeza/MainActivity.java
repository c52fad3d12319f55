/*
 * Shows the recipe grid loaded from ContentRepository, keeping only unmoderated entries, and
 * applies ratings fetched from RecipesServer on every resume. Loading is driven by a volatile
 * LoadState: onStart starts a load only from NOT_LOADED, the loader callbacks set the state and
 * post UI updates to the main thread, and an error puts it back so the next start retries.
 * onCreate can also open a recipe at once. The index comes from an install referrer, read once
 * through InstallReferrerClient and ReferrerStore and then marked USED, or from a
 * KEY_INDEX_TO_OPEN extra sent by SearchActivity. Detail, favorites and search screens start with
 * request codes 2, 3 and 4, and onActivityResult refreshes the adapter according to which one
 * returned.
 */
package com.jaldeza;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.cardsinformer.data.Book;
import com.ebooklib.engine.vypechka_20.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.lib.googleplayreferrerlibrary.ReferrerStore;
import com.jaldeza.content.BookLoadCallback;
import com.jaldeza.content.ContentRepository;
import com.jaldeza.content.Media;
import com.jaldeza.content.ModerationStatus;
import com.jaldeza.b.DailyRandom;
import com.jaldeza.c.SearchManager;
import com.jaldeza.server.RecipesServer;
import com.jaldeza.server.models.RecipesRating;
import com.jaldeza.tools.Analytics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Main screen listing the recipes. It also receives the install referrer as an
 * InstallReferrerStateListener and handles the navigation drawer items.
 */
public class MainActivity extends BaseActivity implements InstallReferrerStateListener,
		NavigationView.OnNavigationItemSelectedListener {

	ContentRepository dataService;
	RecyclerView recyclerView;
	ProgressBar progressBar;
	MediaAdapter adapter;
	MenuItem favoriteItem;
	MenuItem searchItem;

	/**
	 * Volatile because the loader callbacks may write it off the main thread while onStart reads
	 * it on the main thread.
	 */
	volatile LoadState loadState = LoadState.NOT_LOADED;

	private DrawerLayout drawerLayout;

	private InstallReferrerClient referrerClient;


	/**
	 * Hides the favorites button and shows the progress bar for the whole load, and both callbacks
	 * restore them. Every view change is posted with runOnUiThread because the callbacks may
	 * arrive off the main thread.
	 */
	private void loadData(final Context context) {
		loadState = LoadState.LOADING;
		setLoading(true);
		setFavoriteVisible(false);
		dataService.loadBooks(
				context,
				new BookLoadCallback() {
					@Override
					public void onError(final Exception error) {
						// Back to NOT_LOADED so that the next onStart tries the load again.
						loadState = LoadState.NOT_LOADED;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorMessage;
								// A connection failure, either an IOException or an exception
								// caused by one, gets the generic connection text; any other error
								// shows its own localized message.
								if (error instanceof IOException ||
										(error.getCause() != null && error.getCause() instanceof IOException)) {
									errorMessage = getString(R.string.error_connection_message);
								} else {
									errorMessage = error.getLocalizedMessage();
								}
								showError(errorMessage);

								// The list stays visible if the adapter still holds items from an
								// earlier load.
								setListHidden(adapter.isEmpty());
								setLoading(false);
								setFavoriteVisible(true);
							}
						});
					}

					@Override
					public void onLoaded(final List<Media> medias) {
						// SearchManager receives the list before the moderation filter below runs.
						SearchManager.getInstance().setMediaList(medias);

						loadState = LoadState.LOADED;
						// only unmoderated entries are shown in the list
						Iterator<Media> itr = medias.iterator();
						// Removing through the iterator lets the list shrink during the loop
						// without a ConcurrentModificationException.
						while (itr.hasNext()) {
							if (itr.next().getModerationStatus() != ModerationStatus.UNMODERATED)
								itr.remove();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.setItems(medias);
								setListHidden(adapter.isEmpty());
								setLoading(false);
								setFavoriteVisible(true);
							}
						});
					}
				});
	}

	private void setLoading(boolean loading) {

		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private static void openMarketPage(Context context) {
		final String appPackageName = context.getPackageName();
		final Intent rateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + appPackageName));
		boolean marketFound = false;

		// find all applications able to handle our rateIntent
		final List<ResolveInfo> otherApps = context.getPackageManager()
				.queryIntentActivities(rateIntent, 0);
		for (ResolveInfo otherApp : otherApps) {
			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName
					.equals("com.android.vending")) {

				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name);
				// make sure it does NOT open in the stack of your activity
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// task reparenting if needed
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// if the Google Play was already open in a search result
				// this make sure it still go to the app page you requested
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				rateIntent.setComponent(componentName);
				context.startActivity(rateIntent);
				marketFound = true;
				break;
			}
		}

		// if GP not present on device, open web browser
		if (!marketFound) {
			final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ appPackageName));
			context.startActivity(webIntent);
		}
	}
	/**
	 * Acts on a referrer once: null or the USED marker does nothing, and each successful open
	 * stores USED. A bare integer such as "7" opens recipe 7. Anything that fails that path,
	 * including an index openRecipe rejects, is split on & and the first part containing
	 * utm_campaign supplies the index. For example, "utm_medium=organic&utm_campaign=12" splits
	 * into two parts, and the second splits on = to give "12". If no part has utm_campaign nothing
	 * happens, and if this second path throws, both exceptions are logged.
	 */
	private void handleReferrer(String referrer) {
		if (referrer != null && !"USED".equals(referrer)) {
			try
			{
				int referrerValue = Integer.parseInt(referrer);
				openRecipe(referrerValue);
				Analytics.startEvent("Referrer1 Oened").put("index", referrerValue)
						.put("referrer", referrer).send();
				ReferrerStore.storeReferrer(this,"USED");
				return;

			}catch (Exception e)
			{
				// the referrer is not a plain index, look for the utm_campaign parameter
				try
				{
					final String[] input;
					if(referrer.contains("&"))
						input = referrer.split("&");
					else
						input = new String[]{referrer};

					for (String part : input) {
						if(part.contains("utm_campaign"))
						{
							String[] value = part.split("=");
							// value[1] is the text between the first and second =; a part with no
							// = throws here and is logged below.
							int referrerValue = Integer.parseInt(value[1]);
							openRecipe(referrerValue);
							Analytics.startEvent("Referrer2 Oened").put("index", referrerValue)
									.put("referrer", referrer).send();
							ReferrerStore.storeReferrer(this,"USED");
							break;
						}
					}
				}catch (Exception e2)
				{
					Analytics.startEvent("Referrer Error").put("Exception1", e.toString() + " referrer=" + referrer)
							.put("Exception2", e2.toString() + " referrer=" + referrer)
							.send();
				}
			}
		}
	}

	private void setListHidden(boolean hidden) {
		recyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rebuilds the whole recipe list from the book in the device language and takes the entry at
	 * index, so an index outside the list makes List.get throw. Request code 2 sends the result to
	 * adapter.handleDetailResult.
	 */
	private void openRecipe(int index) {
		List<Media> recipeList = Book.LoadBook(this).toMedias(this, Locale.getDefault().getLanguage());
		Media target = recipeList.get(index);

		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("KEY_FORCE_SHOW_TOP_BUTTONS", true);
		intent.putExtra("extra_media", target);
		startActivityForResult(intent, 2);
		Analytics.startEvent("openRecipe").put("index", index)
				.send();
	}


	private void setFavoriteVisible(boolean visible) {
		if (favoriteItem != null) {
			favoriteItem.setVisible(visible);
		}
	}

	private void openFavorites() {
		Intent intent = new Intent(this, FavoriteActivity.class);
		// Code 3 is not matched in onActivityResult, so returning from favorites just redraws the
		// whole list.
		startActivityForResult(intent, 3);
		Analytics.startEvent("openFavoriteActivity").send();
	}

	private void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivityForResult(intent, 4);
		Analytics.startEvent("openSearchActivity").send();
	}

	private void openOtherApps() {
		try {
			Intent intent;
			// A market-home link from the server config wins over the fixed developer page. When
			// nothing can open the URL, the ActivityNotFoundException is dropped and the tap does
			// nothing.
			if (RecipesServer.getInstance().hasConfig() && RecipesServer.getInstance().getConfig().hasZapasnoiMarketLink())
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RecipesServer.getInstance().getConfig().getZapLinkMarketHome()));
			else
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=sampleappstudio"));
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	private void openRecommendedRecipe() {
		List<Media> recipeList = Book.LoadBook(MainActivity.this).toMedias(MainActivity.this, Locale.getDefault().getLanguage());
		DailyRandom dr = DailyRandom.getInstance(MainActivity.this);
		// DailyRandom picks the index from the list size, and openRecipe then loads that entry
		// from a freshly rebuilt list.
		int index = dr.getDailyNumber(recipeList.size());
		openRecipe(index);
	}

	private void shareApp()
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The store link uses a fixed package id rather than getPackageName.
		String shareBody = getString(R.string.shared_app_text) + "https://play.google.com/store/apps/details?id=com.ebooklib.engine.vypechka_20";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
	}

	/**
	 * Valid only after the client connection has reported OK; a RemoteException is passed on to
	 * the caller.
	 */
	private String getInstallReferrer() throws RemoteException {
		return referrerClient.getInstallReferrer().getInstallReferrer();
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Only OK means the connection succeeded. All other codes are ignored, so no referrer gets
		// stored.
		switch (responseCode) {
			case InstallReferrerClient.InstallReferrerResponse.OK:
				try {
					String referrer = getInstallReferrer();
					// Null or empty referrers are not stored. This method only stores the value
					// and opens nothing itself.
					if (referrer !=null && !referrer.isEmpty()) {
						ReferrerStore.storeReferrer(getApplicationContext(), referrer);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The connection was successfully established and the service is available
				break;
			default:
				break;
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
	}

	@Override
	protected void initViews() {
		recyclerView = findViewById(R.id.main_activity_recycler_view);

		progressBar = findViewById(R.id.loading_progressbar);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from detail (2) and search (4) go to handleDetailResult; favorites (3) and any
		// other code trigger a full notifyDataSetChanged.
		if (requestCode == 2 || requestCode == 4) {
			adapter.handleDetailResult(resultCode);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer before leaving the activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Read again after the change so the value comes from the resources of the new
		// configuration. An orientation that is neither portrait nor landscape leaves the current
		// layout manager in place.
		int columnCount = getResources().getInteger(R.integer.columns);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			recyclerView.setLayoutManager(new GridLayoutManager(this,
					columnCount));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			recyclerView.setLayoutManager(new GridLayoutManager(this,
					columnCount));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fetched first; onStart later uses it to check login and start the load.
		dataService = ContentRepository.getInstance();

		super.onCreate(savedInstanceState);

		// initLayout runs initViews, so recyclerView and progressBar are set before they are used
		// below.
		initLayout(this, R.layout.activity_main);

		setTitle(R.string.app_name);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		drawerLayout = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		Log.d("MainActivity", "dataService: " + dataService.toString());

		adapter = new MediaAdapter(this);

		int columnCount = getResources().getInteger(R.integer.columns);

		recyclerView.setLayoutManager(new GridLayoutManager(this,
				columnCount));
		recyclerView.setAdapter(adapter);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		// With no referrer stored yet, a ReferrerStore listener passes any referrer it receives to
		// handleReferrer, and the InstallReferrerClient connects with this activity as its state
		// listener. A stored value is handled at once, which does nothing once it has become USED.
		if (ReferrerStore.getReferrer(this) == null) {
			ReferrerStore.setReferrerListener(new ReferrerStore.ReferrerListener() {
				@Override
				public void onReferrerReceived(String referrer) {
					handleReferrer(referrer);
				}
			});
			referrerClient = InstallReferrerClient.newBuilder(this).build();
			referrerClient.startConnection(this);
		} else {
			handleReferrer(ReferrerStore.getReferrer(this));
		}

		// SearchActivity sends this extra to open a recipe directly; the -1 default means nothing
		// is opened.
		if(getIntent() != null && getIntent().hasExtra("KEY_INDEX_TO_OPEN"))
		{
			int index = getIntent().getIntExtra("KEY_INDEX_TO_OPEN", -1);
			if(index > -1) {
				openRecipe(index);
				Analytics.startEvent("DirectOpeningFromSearch").put("DirectOpening", index).send();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);

		// These stay null until the menu is created, which is why setFavoriteVisible checks for
		// null.
		favoriteItem = menu.findItem(R.id.action_favorite_btn);
		searchItem = menu.findItem(R.id.action_search);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.action_favorite_btn) {
			openFavorites();
			return true;
		}

		if (id == R.id.action_search) {
			openSearch();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ratings are fetched again on every resume, and a failed fetch leaves the adapter's
		// current ratings as they are.
		RecipesServer.getInstance().loadRating(this.getPackageName(), new RecipesServer.RatingCallback() {
			@Override
			public void onLoaded(RecipesRating rating) {
				adapter.setRatings(rating);
			}

			@Override
			public void onFailure(Throwable t) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// LOADING and LOADED both skip, so returning to the screen neither starts a second load
		// nor reloads. Only NOT_LOADED, at first start or after an error, triggers a load, and
		// only when logged in.
		if (loadState == LoadState.NOT_LOADED && dataService.isLoggedIn()) {
			loadData(this);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {


		// Unknown items fall through; in every case the drawer closes and the selection is
		// reported as handled.
		switch (item.getItemId()) {
			case R.id.nav_favorite:
				openFavorites();
				break;
			case R.id.nav_best:
				openRecommendedRecipe();
				Analytics.startEvent("openRecommendedRecipe").send();
				break;
			case R.id.nav_rate:
				openMarketPage(this);
				Analytics.startEvent("rateApp").send();
				break;
			case R.id.nav_share:
				shareApp();
				Analytics.startEvent("shareApp").send();
				break;
			case R.id.nav_search:
				openSearch();
				break;
			case R.id.nav_show_other_apps:
				openOtherApps();
				Analytics.startEvent("openOtherApps").send();
				break;
		}

		drawerLayout.closeDrawer(GravityCompat.START);

		return true;
	}

	/**
	 * Written by loadData and its callbacks, and read by onStart to decide whether to load.
	 */
	private enum LoadState {
		NOT_LOADED, LOADING, LOADED
	}
}
