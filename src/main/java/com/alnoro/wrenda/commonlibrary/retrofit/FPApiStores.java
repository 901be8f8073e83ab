/*
 * Declares the app's backend endpoints as Retrofit methods; most post form fields to paths under
 * /api/, and every one yields a JSONObject parsed by RetrofitClient.JsonConverterFactory, which
 * gives null when the body is not a JSON object. When fetched through RetrofitClient.getService
 * without a server type, the interface is built on NewAPI. That type's interceptor moves the path
 * after /api/ into a _method query parameter, adds device, version, screen and timestamp
 * parameters plus a _sign header, and appends _sessionKey to form bodies. Observable methods can
 * be handed to RetrofitClient.request, which subscribes on the io scheduler and delivers on the
 * main thread. Call methods are run by the caller, and their async callbacks are posted to the
 * main looper.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface FPApiStores {

    @FormUrlEncoded
    @POST("/api/site.app_upgrade")
    Observable<JSONObject> getAppUpdateInfo(@Field("latest_version") String version);

    /**
     * The URL is used as given, so it can point outside the base URL; under NewAPI the interceptor
     * still rebuilds it from that URL's scheme and host, with its path moved into _method.
     */
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);

    /**
     * Each map entry becomes one form field; Retrofit rejects a null key or value in a FieldMap.
     */
    @FormUrlEncoded
    @POST("/api/slazzer.remove_image_background")
    Call<JSONObject> getSlazzerImageUrl (@FieldMap HashMap<String, String> params);

    /**
     * Sends the same kind of form fields as the fixed-path overload below, but posts them to a
     * caller-supplied URL.
     */
    @FormUrlEncoded
    @POST()
    Call<JSONObject> remoteUpload (@Url String url, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("/api/prints.upload.remote")
    Call<JSONObject> remoteUpload (@FieldMap HashMap<String, String> params);

    /**
     * The body is multipart rather than a form body, so the NewAPI interceptor leaves a non-empty
     * part untouched and adds no _sessionKey field, only the query parameters and headers.
     */
    @Multipart
    @POST("/api/slazzer.remove_image_background_with_binary")
    Call<JSONObject> uploadLocalPhotoForSlazzer(@Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("/api/shutterstocks.search_images")
    Observable<JSONObject> searchShutterStockImages(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_access_token")
    Observable<JSONObject> refreshShutterStockAccessToken (@FieldMap Map<String, String> params);

    /**
     * Shares its path with getGoogleAccessToken; this variant sends a refresh token and returns a
     * Call, while the other sends an authorization code and redirect URI as an Observable.
     */
    @FormUrlEncoded
    @POST("/api/service.get_google_access_token")
    Call<JSONObject> refreshGoogleAccessToken (@Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/api/service.get_google_access_token")
    Observable<JSONObject> getGoogleAccessToken (@Field("redirect_uri") String redirectUri, @Field("grant_type") String grantType , @Field("code") String code);

    @FormUrlEncoded
    @POST("api/padesign.get_templates_v2")
    Call<JSONObject> urlHCTemplate(@FieldMap Map<String, String> params);

    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getHCPriceTable();

    @FormUrlEncoded
    @POST("/api/site.get_mydeals_drawer")
    Observable<JSONObject> getMyDealsList(@Field("upsellType") String upsellType);

    @FormUrlEncoded
    @POST("/api/customer.smartystreets_address_auto_complete")
    Call<JSONObject> smartStreetAddressAutoComplete (@Field("address1") String address1, @Field("city") String city, @Field("state") String state);

    @FormUrlEncoded
    @POST("/api/prints.mydeals_tracking")
    Observable<JSONObject> trackingMyDealsListChoice( @Field("upsell_type") String upsellType, @Field("photobook_pcu_type") String photobookPcuType, @Field("source") String source, @Field("orig_order") String orig_order);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_more_curated")
    Observable<JSONObject> getMoreCurated(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_category")
    Observable<JSONObject> getShutterStocksCategories(@FieldMap Map<String, String> params);

    /**
     * Posts to the same path as getHCPriceTable, here with caller-supplied form fields.
     */
    @FormUrlEncoded
    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getStampPriceTable(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("/api/shutterstocks.get_contributor")
    Observable<JSONObject> getShutterStockContributor(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/site.get_products")
    Observable<JSONObject> getProducts(@Field("client_params") String clientParams);

    @FormUrlEncoded
    @POST("/api/customer.get_invoice")
    Observable<JSONObject> getInvoice(@Field("order_id") String orderId , @Field("type") String type);

    /**
     * Like getHCPriceTable, this is an empty POST that can carry only _sessionKey.
     */
    @POST("/api/prints.get_bt_token")
    Observable<JSONObject> getBtToken();

    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvent(@Field("event") String event);

    /**
     * Shares its path with trackEvent; each map value is sent through its string form, so one call
     * can post several fields at once.
     */
    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvents(@FieldMap HashMap<String, Object> event);

    @FormUrlEncoded
    @POST("/api/site.deeplink_tracking")
    Observable<JSONObject> trackMugs(@Field("type") String type);

    @FormUrlEncoded
    @POST("/api/customer.get_gift_message_link")
    Observable<JSONObject> getGiftMessage(@Field("order_id") String orderId);

    @FormUrlEncoded
    @POST("/api/site.restore_device_id")
    Observable<JSONObject> restoreDeviceId (@Field("new_id") String newId, @Field("old_id") String oldId);

    @POST("/api/service.get_branch_url")
    Observable<JSONObject> getBranchUrl();

    @FormUrlEncoded
    @POST("/api/app.launch")
    Observable<JSONObject> getMultiData(@Field("client_params") String clientParams,
            @Field("experiment_names") String experimentName, @Field("multiple_data") String multiData);

    /**
     * check bad words in sentences
     */
    @FormUrlEncoded
    @POST("/api/service.check_bad_words")
    Observable<JSONObject> checkBadWords (@Field("sentences") JSONObject sentences, @Field("full_match") int matchMode);

    /**
     * get PCU templates
     */
    @FormUrlEncoded
    @POST("/api/books.get_templates")
    Observable<JSONObject> getPCUTemplates(@Field("pcu_type") String pcuType);

    /**
     * tracking pcu choice
     */
    @FormUrlEncoded
    @POST("/api/sapi.update_sincerely_pca_choice")
    Observable<JSONObject> trackingPCUChoice(@Field("pca_type") String pcaType, @Field("login_hash") String loginHash, @Field("choice_type") String choiceType);

    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@Field("pca_type") String pcaType , @Field("event_type") String choiceType);

    /**
     * Overloads the two-field version on the same path, taking any set of fields.
     */
    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("/api/customer.update_pcu_choice")
    Observable<JSONObject> trackingHolidayCardChoice(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("/api/customer.holidaycard_view_tracking")
    Observable<JSONObject> trackingHolidayCardView(@Field("holiday_id") String holidayId, @Field("source") String source);

    @FormUrlEncoded
    @POST("/api/customer.update_gift_pcu_choice")
    Observable<JSONObject> updateGiftPCUChoice(@Field("choice_type") String choiceType);

    // Album API methods

    @FormUrlEncoded
    @POST("/api/albums.list")
    Call<JSONObject> getAlbumList(@Field("from") String from, @Field("limit") String limit);

    @FormUrlEncoded
    @POST("/api/albums.album")
    Call<JSONObject> getAlbumInfo(@Field("album_id") String albumId, @Field("include_album") String include_album , @Field("from") String from, @Field("limit") String limit);

}
