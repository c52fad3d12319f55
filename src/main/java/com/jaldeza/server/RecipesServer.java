/*
 * Singleton client for the recipes web API, built on Retrofit with Gson decoding. Each request is
 * enqueued asynchronously and its outcome goes to the caller's callback, which may be null. The
 * last loaded rating is cached: a successful load marks the cache fresh and a successful rating
 * submission marks it stale, so the next loadRating refetches. The config is fetched by loadConfig
 * and read later through getConfig and hasConfig, which see null until a successful response
 * arrives.
 */
package com.jaldeza.server;

import com.jaldeza.c.SearchManager;
import com.jaldeza.server.config.ConfigApi;
import com.jaldeza.server.find.FindApi;
import com.jaldeza.server.models.Config;
import com.jaldeza.server.models.FindResultItem;
import com.jaldeza.server.models.RecipesRating;
import com.jaldeza.server.rating.RatingApi;
import com.jaldeza.server.rating.SetRatingApi;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RecipesServer {
    /**
     * Static but set by the private constructor, which runs once when instance below is
     * initialized; each request method creates its API proxy from it.
     */
    private static Retrofit retrofit;
    private static RecipesServer instance = new RecipesServer();

    /**
     * Last rating body received, kept whatever package it was requested for, and returned by
     * loadRating while ratingStale is false.
     */
    private RecipesRating rating;
    /**
     * Starts true so the first loadRating always queries the server.
     */
    private boolean ratingStale = true;


    private   RecipesServer() {
        retrofit = new Retrofit.Builder()
                .client(createClient())
                // The system property "recipes.api.url" points the app at another server.
                .baseUrl(System.getProperty("recipes.api.url", "https://api.example:443"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * A read, connect or write step taking over 10 seconds fails the call, which then reaches the
     * onFailure paths below.
     */
    public static OkHttpClient createClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        return builder.readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static RecipesServer getInstance() { return instance;}
    /**
     * Sends the rating as query parameters; the response body is ignored, and only the HTTP status
     * decides success, which then marks the cached rating stale.
     */
    public void setRating(String packagename, int recipe, final float rating, final SetRatingCallback callback) {
        SetRatingApi api = retrofit.create(SetRatingApi.class);
        final Call<String> resultCall = api.setRating(packagename, recipe, rating);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // isSuccessful means an HTTP status from 200 to 299.
                if(response.isSuccessful())
                    notifySuccess(callback);
                else {
                    try {
                        // If reading the error body throws, the callback gets that error.
                        notifyFailure(new Throwable(response.errorBody().string()), callback);
                    } catch (IOException e) {
                        notifyFailure(e, callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                notifyFailure(t, callback);
            }
        });
    }
    /**
     * Runs the callback before setting ratingStale, so a loadRating called from onSuccess can
     * still get the old cached rating.
     */
    private void notifySuccess(SetRatingCallback callback) {
        if(callback != null)
            callback.onSuccess();
        ratingStale = true;
    }
    private void notifyFailure(Throwable e, SetRatingCallback callback) {
        if(callback != null)
            callback.onFailure(e);
    }

    /**
     * Arguments map to query parameters by name, not position; both network and HTTP errors reach
     * the callback as onError with the message "Failure".
     */
    public void findItems(String keyword, int maxItemsCount, String lang, String excludePackage, final SearchManager.SearchCallback callback) {
        FindApi api = retrofit.create(FindApi.class);
        final Call<List<FindResultItem>> resultCall = api.find(lang, maxItemsCount, excludePackage, keyword);
        resultCall.enqueue(new Callback<List<FindResultItem>>() {
            @Override
            public void onResponse(Call<List<FindResultItem>> call, retrofit2.Response<List<FindResultItem>> response) {
                if(response.isSuccessful())
                    notifySuccess(response.body(), callback);
                else {
                    try {
                        // Calls this listener's own onFailure with a null call, so HTTP errors
                        // share the network-error path, with the error body text as the Throwable
                        // message.
                        onFailure(null, new Throwable(response.errorBody().string()));
                    } catch (IOException e) {
                        onFailure(null, e);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<FindResultItem>> call, Throwable t) {
                if(callback != null) {
                    callback.onError("Failure", t);
                }
            }
        });
    }
    private void notifySuccess(List<FindResultItem> items, SearchManager.SearchCallback callback) {
        if(callback != null) {
            callback.onResults(items);
        }
    }


    /**
     * A cache hit needs a fresh flag, a non-null callback and a stored rating, and it calls back
     * before this method returns; with a null callback the request is always sent.
     */
    public void loadRating(String packagename, final RatingCallback callback) {
        // Reuse the cached rating until a new rating has been submitted
        if(!ratingStale && callback != null && rating != null) {
            callback.onLoaded(rating);
            return;
        }
        RatingApi api = retrofit.create(RatingApi.class);
        final Call<RecipesRating> resultCall = api.getRating(packagename);
        resultCall.enqueue(new Callback<RecipesRating>() {
            @Override
            public void onResponse(Call<RecipesRating> call, retrofit2.Response<RecipesRating> response) {
                if(response.isSuccessful()) {
                    // Stored before notifying, so getRating inside onLoaded already returns the
                    // new value; a failure leaves rating and ratingStale unchanged, so the next
                    // call queries again.
                    rating = response.body();
                    notifySuccess(rating, callback);
                }
                else {
                    try {
                        notifyFailure(new Throwable(response.errorBody().string()), callback);
                    } catch (IOException e) {
                        notifyFailure(e, callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<RecipesRating> call, Throwable t) {
                notifyFailure(t, callback);
            }

        });
    }
    /**
     * Only a successful load clears ratingStale, which enables the cache in loadRating.
     */
    private void notifySuccess(RecipesRating rating, RatingCallback callback) {
        if(callback != null)
            callback.onLoaded(rating);
        ratingStale = false;
    }
    private void notifyFailure(Throwable e, RatingCallback callback) {
        if(callback != null)
            callback.onFailure(e);
    }

    public RecipesRating getRating() { return rating;}

    /**
     *#######################################################################################################
     * Config
     */
    private Config config = null;
    /**
     * Queries with a fixed package name; failures and non-2xx responses are ignored and leave any
     * earlier config in place, while a success replaces it.
     */
    public void loadConfig() {
        ConfigApi api = retrofit.create(ConfigApi.class);
        final Call<Config> resultCall = api.getConfig("com.ebooklib.engine.vypechka_20");
        resultCall.enqueue(new Callback<Config>() {
            @Override
            public void onResponse(Call<Config> call, retrofit2.Response<Config> response) {
                if(response.isSuccessful()) {
                    config = response.body();
                }
            }

            @Override
            public void onFailure(Call<Config> call, Throwable t) {
            }
        });
    }
    public Config getConfig() {return config;}
    public boolean hasConfig() {return config != null;}

    public interface RatingCallback {
        public void onLoaded(RecipesRating rating);
        public void onFailure(Throwable throwable);
    }

    public interface SetRatingCallback {
        public void onSuccess();
        public void onFailure(Throwable throwable);
    }
}
