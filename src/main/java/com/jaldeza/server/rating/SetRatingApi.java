/*
 * Retrofit declaration that submits one recipe's rating as query parameters of a GET request.
 */
package com.jaldeza.server.rating;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SetRatingApi {
    @GET("/api/setrating.php")
    Call<String> setRating(@Query("pchg") String packagename, @Query("recipe") int recipe, @Query("rating") float rating);
}
