/*
 * Declares two Retrofit calls that both answer a JSONObject: a form-encoded POST and a GET of a
 * given URL.
 */
package com.alnoro.freeprints.utilities.networking;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * FreePrintsApi's service on the old API: the query map carries "_method", the body the fields.
 */
public interface IFreePrintsService {

    @FormUrlEncoded
    @POST(".")
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> bodyMap);

    /**
     * An absolute URL given here replaces the base URL for this call, and a relative one is
     * resolved against it.
     */
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);
}
