/*
 * Retrofit declaration of the GET request that fetches a Config for a package name.
 */
package com.jaldeza.server.config;

import com.jaldeza.server.models.Config;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ConfigApi {
    @GET("/api/getconfig.php")
    Call<Config> getConfig(@Query("pchg") String packagename);
}
