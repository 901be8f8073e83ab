/*
 * Declares Retrofit GET calls that each take a full URL at call time; RetrofitClient.getService
 * builds this interface on the URL server type.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiStores {

    @GET
    Call<ResponseBody> downloadFileSync(@Url String url);

    @GET
    @Streaming
    Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String url);

    @GET
    Observable<JSONObject> getJSONFromUrl(@Url String url);
}
