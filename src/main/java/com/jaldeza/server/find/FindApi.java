/*
 * Retrofit declaration of the search request; each argument becomes the query parameter named in
 * its annotation.
 */
package com.jaldeza.server.find;

import com.jaldeza.server.models.FindResultItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FindApi {
    @GET("/api/find.php")
    Call<List<FindResultItem>> find(@Query("lang") String lang, @Query("maxItemsCount") int maxItemsCount, @Query("excludepackg") String excludePackage, @Query("keyword") String keyword);
}
