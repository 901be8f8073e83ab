package com.zalrolix.wrenda.utilities.networking;

import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The old API of the photo book server: every call posts to the API base URL with the common query map,
 * whose "_method" names the server method, and the fields as a form or multipart body.
 */
public interface IPhotoBookService {

    @FormUrlEncoded
    @POST(".")
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> paramsMap);

    @FormUrlEncoded
    @POST(".")
    Call<JSONObject> postRequest_withBookIDs(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> paramsMap, @Field("bookIDs[]") List<String> bookIDs);

    @FormUrlEncoded
    @POST(".")
    Call<JSONObject> postRequestCustomType(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, Object> paramsMap);

    @FormUrlEncoded
    @POST(".")
    Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> paramsMap);

    /** The first argument is the full address to post to (the upload server's URL). */
    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(@Url String url, @QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> paramsMap);

    @Multipart
    @POST(".")
    Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> queryMap, @PartMap HashMap<String, RequestBody> paramsMap, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST(".")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> queryMap, @PartMap HashMap<String, RequestBody> paramsMap, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST(".")
    Observable<JSONObject> postRequest_RX(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> paramsMap);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);
}
