package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.l;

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
    l<ResponseBody> downloadFileWithDynamicUrlSync(@Url String url);

    @GET
    l<JSONObject> getJSONFromUrl(@Url String url);
}
