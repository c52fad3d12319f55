/*
 * Retrofit declaration of the GET request that fetches rating data for a package name.
 */
package com.jaldeza.server.rating;

import com.jaldeza.server.models.RecipesRating;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RatingApi {
    @GET("/api/getrating.php")
    Call<RecipesRating> getRating(@Query("pchg") String packagename);
}
