/*
 * Provides Instagram as a photo source for the album selector. It builds an authorization URL,
 * watches for the redirect that carries the authorization code, trades that code for an access
 * token in the background, and keeps the token and its flags in the "instagram--pref"
 * SharedPreferences file. Once signed in, canSelect reads the user's media from the Graph
 * endpoint, follows the paging links, turns IMAGE and CAROUSEL_ALBUM items into Photo objects,
 * streams each one to the weakly held listener and caches the list for later replays. The static
 * accessToken field is shared by every instance and by the static helpers. A stored expired flag
 * overrides any stored token.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.CookieUtils;
import com.alnoro.wrenda.commonlibrary.tools.http.UrlUtils;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.net.HttpRequester;
import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Builds on BaseAlbumSelector, which supplies the listener reference and hasListener() used
 * throughout.
 */
public class InstagramPhotoSource extends BaseAlbumSelector {

    /**
     * Each constructor call fills these fields from the app config. Because they are static, the
     * static token helpers also see the values from the most recent instance.
     */
    public static String appId;
    public static String appSecret;
    public static String redirectUri;

    // Comma-delimited list of media fields to query.
    public static String mediaFields = "id,caption,media_type,media_url,permalink,thumbnail_url,timestamp,username";

    // Permissions requested at authorization.
    public static String scope = "user_profile,user_media";

    /**
     * <b>0</b>: app_id, <br>
     * <b>1</b>: redirect_uri, <br>
     * <b>2</b>: scope
     */
    public static String authorizeUrlFormat = "https://api.instagram.com/oauth/authorize?app_id=%s&redirect_uri=%s&scope=%s&response_type=code";

    /**
     * <b>0</b>: count, <br>
     * <b>1</b>: accessToken <br>
     */
    public static String recentMediaUrlFormat = "https://api.instagram.com/v1/users/self/media/recent?count=%d&access_token=%s";

    /**
     * <b>0</b>: elements<br>
     * <b>1</b>: accessToken<br>
     */
    public static String mediaUrlFormat = "https://graph.instagram.com/me/media?fields=%s&access_token=%s";

    /**
     * Id given to the one album that getCurrentAlbum returns; all fetched media goes into this
     * album.
     */
    public static String recentAlbumId = "aLbumrEcent200";
    /**
     * Written by getSignStatus, getSourceName, both token-exchange tasks and signout, and read by
     * loadSelectedAlbums when it builds the media URL.
     */
    private static String accessToken;

    static String loginUrl = "https://instagram.com/accounts/login";
    /**
     * Busy flag. It is set at the start of canSelect and cleared at the end of the replay branch
     * or in the fetch task's onPostExecute. While it is true, canSelect returns false at once.
     */
    private boolean loading = false;
    /**
     * Cache of the last fetch, replaced as a whole when a fetch gets past its first request; null
     * until then.
     */
    private ArrayList<Photo> photos;
    private HashMap<String, Album> albums = new HashMap<String, Album>();
    private ArrayList<String> albumIds = new ArrayList<String>();
    int pageIndex = 0;
    private static final String logTag = "a";

    /**
     * Keeps the listener only through a WeakReference, so each callback first checks
     * hasListener().
     */
    public InstagramPhotoSource(PhotoSelectionListener listener) {

        redirectUri = AppContext.getInstance().getConfig().getInstagramRedirectUri();
        appId = AppContext.getInstance().getConfig().getInstagramAppId();
        appSecret = AppContext.getInstance().getConfig().getInstagramAppSecret();

        this.listener = new WeakReference<>(listener);
    }

    /**
     * Whether a valid Instagram token is stored.
     */
    public boolean getStatus() {
        // Delegates to getSignStatus, which also refreshes the static accessToken from
        // preferences.
        return getSignStatus();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isLoggedIn() {
        return getStatus();
    }

    // Returns the authorization URL when not signed in, otherwise null.
    @Override
    public String getSourceName() {
        // readToken first drops a stored token when the expired flag is set, so an expired session
        // lands in the branch below.
        accessToken = readToken();
        if (!getSignStatus()) {
            try {
                // The redirect URI is URL-encoded because it is passed as a query value. An
                // encoding failure falls through to return null.
                return HttpRequester.toStandIn(String.format(authorizeUrlFormat, appId, URLEncoder.encode(redirectUri, "UTF-8"), scope));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean canSelect(final Album rawAlbum, boolean fetchNext) {
        // Stops a second load while one is still running; the caller gets false and no callbacks.
        if (loading == true) {
            return false;
        }

        loading = true;
        // Replays the cached photos synchronously and returns true. Like the fetch path below,
        // this path falls back to getCurrentAlbum() when rawAlbum is null.
        if (!fetchNext && photos != null && photos.size() > 0) {
            final Album cachedAlbum = rawAlbum == null ? getCurrentAlbum() : rawAlbum;
            int j, len = photos.size();
            for (j = 0; j < len; j++) {
                Photo photo = photos.get(j);
                if (hasListener())
                    listener.get().onPhotoSelected(cachedAlbum, photo);
            }
            // Always true here, because this branch needs a non-empty cache.
            cachedAlbum._hasPhotos = photos.size() > 0;
            if (hasListener()) {
                listener.get().shouldOpenAlbum(cachedAlbum);
            }
            loading = false;
            return true;
        }

        {
            // Fetch path: reloads everything from the first page and ignores any cached list.
            pageIndex = 0;
            final Album currentAlbum = rawAlbum == null ? getCurrentAlbum() : rawAlbum;

            if (hasListener()) {
                // The listener is told about the folder change synchronously, before the
                // background task starts.
                listener.get().onFolderChanged();
            }

            new BackgroundTask() {
                @Override
                protected void doInBackground() {
                    ArrayList<Photo> newPhotos = null;
                    try {
                        newPhotos = new ArrayList<Photo>();

                        // A null result, from a failed request or an error reply, ends the task
                        // before photos is reassigned, so the old cache stays.
                        MediaListObject o = loadSelectedAlbums();
                        if (o == null) {
                            return;
                        }

                        // next starts null, so the first loop pass works on the page already
                        // loaded.
                        String next = null;
                        ArrayList<MediaListObject.DataBean> al = (ArrayList<MediaListObject.DataBean>) o.getData();
                        MediaListObject.PagingBean paging = o.getPaging();

                        // Follow the paging links until all media is read
                        do {
                            // Example: page 1 has paging.next set to URL A. Pass 1 handles page 1
                            // and sets next to A. Pass 2 fetches A and handles it, and if that
                            // page's next is empty the loop ends.
                            if (!TextUtils.isEmpty(next)) {
                                o = fetchMediaPage(next);
                                if (o == null) {
                                    // A failed later page keeps the photos already streamed to the
                                    // listener, but returns before they are stored in photos.
                                    if (newPhotos.size() > 0) {
                                        currentAlbum._hasPhotos = true;
                                    }
                                    return;
                                }
                                al = (ArrayList<MediaListObject.DataBean>) o.getData();
                                paging = o.getPaging();
                            }

                            // Only CAROUSEL_ALBUM and IMAGE items become photos; other media types
                            // are skipped. A null media_type throws here and is caught below.
                            for (MediaListObject.DataBean dataBean : al) {
                                if (dataBean.getMedia_type().equalsIgnoreCase("CAROUSEL_ALBUM")) {
                                    addPhoto(dataBean, newPhotos);
                                } else if (dataBean.getMedia_type().equalsIgnoreCase("IMAGE")) {
                                    addPhoto(dataBean, newPhotos);
                                }

                            }

                            // If a page has no paging object, this throws and ends the loop
                            // through the catch block.
                            next = paging.getNext();
                        } while (!TextUtils.isEmpty(next));
                    } catch (Exception e) {
                        // Any exception stops the paging. The photos gathered so far are still
                        // used below.
                        e.printStackTrace();
                    }

                    if (newPhotos != null && newPhotos.size() > 0) {
                        currentAlbum._hasPhotos = true;
                    }
                    // This list is what the replay branch of canSelect later sends out again.
                    photos = newPhotos;
                }

                @Override
                protected void onProgressUpdate(Object object) {
                    // Each Photo passed to publishProgress in addPhoto reaches the listener one at
                    // a time, as it is parsed.
                    if (hasListener())
                        listener.get().onPhotoSelected(currentAlbum, (Photo)object);
                }

                @Override
                protected void onPostExecute() {
                    // The album opens only if the user is still signed in. An OAuthException
                    // during the load signs out, so the album is not opened in that case.
                    if (hasListener() && InstagramPhotoSource.this.getStatus())
                        listener.get().shouldOpenAlbum(currentAlbum);
                    loading = false;
                }

                // Uses the media id as both id and name, and uses media_url as the thumbnail,
                // low-res, full and fallback path. Items with an empty media_url are dropped and
                // are not published.
                private boolean addPhoto(MediaListObject.DataBean dataBean, ArrayList<Photo> photos) {
                    Photo photo = new Photo();
                    photo.from = PhotoSource.Instagram;
                    photo.id = dataBean.getId();
                    photo.name = photo.id;
                    // A time that cannot be parsed becomes 0 rather than failing the item.
                    photo.timestamp = parseTimestamp(dataBean.getTimestamp());

                    photo.thumbPath = photo.lowResPath = dataBean.getMedia_url();
                    if (TextUtils.isEmpty(photo.thumbPath)) {
                        return false;
                    }

                    photo.path = dataBean.getMedia_url();
                    photo.pathFallBack = photo.path;
                    photos.add(photo);
                    publishProgress(photo);
                    return true;
                }
            }.execute();
        }

        // The fetch path returns false at once; its results arrive only through the listener
        // callbacks.
        return false;
    }



    @Override
    public Album getCurrentAlbum() {
        // Returns a new Album on each call, so a _hasPhotos flag set by canSelect stays on that
        // one instance.
        Album album = new Album();
        album.from = PhotoSource.Instagram;
        album.id = recentAlbumId;
        album.name = "";
        album.count = 0;
        return album;
    }

    @Override
    public void onSourceChanged(String url) {
        String urltrim = "";
        try {
            // Decoding first lets the redirect check match a percent-encoded URL. If decoding
            // fails, urltrim stays empty and neither branch matches.
            urltrim = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A redirect carrying "?code=" starts the token exchange. A redirect containing "error"
        // only hides the progress. Any other URL is ignored.
        if (urltrim.contains(redirectUri + "?code=")) {
            exchangeCode(urltrim);
        } else if (urltrim.startsWith(redirectUri)) {
            if (urltrim.indexOf("error") != -1) {
                if (hasListener())
                    listener.get().onHideProgress();
            }
        }
    }

    public static boolean hasLoggedIn() {
        // Flag set by registerTokenForInstagram and cleared by signout; false if it was never
        // written.
        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        boolean hasLoggedIn = prefs.getBoolean("instagram-has-loggedin", false);
        return hasLoggedIn;
    }

    /**
     * A null value removes the token and its timestamp. A non-null value stores the token with the
     * current time in milliseconds. commit writes synchronously, so the next read sees the change.
     */
    public static void saveToken(String value) {

        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("instagram-Token", value);

        if (value == null) {
            editor.remove("instagram-Token-ts");
        } else {
            long curTime = System.currentTimeMillis();
            editor.putLong("instagram-Token-ts", curTime);
        }

        editor.commit();
    }

    public static String readToken() {
        // When the expired flag is set, the stored token is wiped so the caller gets null. The
        // flag itself stays set.
        if (isTokenExpired()) {
            saveToken(null);
        }
        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        String token = prefs.getString("instagram-Token", null);
        return token;
    }

    public static boolean getSignStatus() {
        boolean result = false;
        String tokenValue;

        // Signed in means the expired flag is not set and the stored token is non-empty. As a side
        // effect, the token is copied into the static accessToken.
        if(isTokenExpired()) {
            saveToken(null);
            return false;
        }

        tokenValue = readToken();
        accessToken = tokenValue;
        if (tokenValue != null && tokenValue.length() > 0)
            result = true;

        return result;
    }

    /**
     * Set to false after each successful exchange. Setting it to true makes the next readToken or
     * getSignStatus drop the stored token.
     */
    public static void setTokenExpired(boolean value) {
        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("instagram-is-expired", value);
        editor.commit();
    }

    public static boolean isTokenExpired() {
        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        boolean isExpired = prefs.getBoolean("instagram-is-expired", false);
        return isExpired;
    }

    /**
     * Clears the logged-in flag, all cookies, the token held in memory and the stored token with
     * its timestamp.
     */
    public static void signout() {
        SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("instagram-has-loggedin", false);
        editor.commit();
        CookieUtils.deleteAllCookies();

        accessToken = null;
        saveToken(null);
    }

    /**
     * Marks the user as logged in only when getSignStatus finds a valid stored token, so it must
     * run after saveToken.
     */
    public static void registerTokenForInstagram() {
        if (getSignStatus()) {
            SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("instagram--pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("instagram-has-loggedin", true);
            editor.commit();
        }
    }

    /**
     * Does the same code exchange as exchangeCode, but is static and makes no listener callbacks
     * and no registerTokenForInstagram call. Empty data is ignored.
     */
    public static void sGetToken(final String data) {
        if (TextUtils.isEmpty(data))   return;
        // If the URL has no code parameter, replace is called on null and throws before any task
        // starts.
        final String code = ((String) UrlUtils.urlGetParameters(data).get("code")).replace("#_", "");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void doInBackground() {
                try {
                    HashMap<String, String> mapStringParams = new HashMap<String, String>();
                    mapStringParams.put("app_id", appId);
                    mapStringParams.put("app_secret", appSecret);
                    mapStringParams.put("code", code);
                    mapStringParams.put("grant_type", "authorization_code");
                    mapStringParams.put("redirect_uri", URLEncoder.encode(redirectUri, "UTF-8"));

                    JSONObject result = HttpRequester.ask("https://api.instagram.com/oauth/access_token", mapStringParams);
                    if (result != null) {
                        accessToken = result.optString("access_token", null);
                        if (!TextUtils.isEmpty(accessToken))
                            accessToken = accessToken.replace("#_", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                // accessToken here is the static field that doInBackground wrote.
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    setTokenExpired(false);
                }
            }
        }.execute();
    }

    /**
     * Exchanges the authorization code in the redirect URL for an access token.
     *
     * @param data
     * the redirect URL
     */
    private void exchangeCode(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        // A trailing "#_" is stripped from the code before it is sent.
        final String code = ((String) UrlUtils.urlGetParameters(data).get("code")).replace("#_", "");
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() {
                try {
                    HashMap<String, String> mapStringParams = new HashMap<String, String>();
                    mapStringParams.put("app_id", appId);
                    mapStringParams.put("app_secret", appSecret);
                    mapStringParams.put("code", code);
                    mapStringParams.put("grant_type", "authorization_code");
                    mapStringParams.put("redirect_uri", URLEncoder.encode(
                            redirectUri, "UTF-8"));

                    // If the reply has no access_token, optString returns its null fallback, so
                    // onPostExecute takes the failure branch.
                    JSONObject result = HttpRequester.ask(
                            "https://api.instagram.com/oauth/access_token",
                            mapStringParams);
                    if (result != null) {
                        accessToken = result.optString("access_token", null);
                        if (!TextUtils.isEmpty(accessToken))
                            accessToken = accessToken.replace("#_", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                // saveToken must come before registerTokenForInstagram, which reads the stored
                // token. On success the listener shows progress; on failure it hides it.
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    registerTokenForInstagram();
                    if (hasListener())
                        listener.get().onShowProgress();
                    setTokenExpired(false);
                } else {
                    if (hasListener())
                        listener.get().onHideProgress();
                }
            }
        }.execute();
    }

    /**
     * Requests the paging URL as it is given and maps the JSON onto MediaListObject with Gson. An
     * empty URL or a failed request returns null.
     */
    private MediaListObject fetchMediaPage(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return null;
        }

        JSONObject o = null;
        try {
            o = HttpRequester.get(urlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (o != null) {
            return new Gson().fromJson(o.toString(), MediaListObject.class);
        }

        return null;
    }

    private MediaListObject loadSelectedAlbums() {
        // Builds the same URL as mediaUrlFormat, from mediaFields and the static accessToken,
        // which getSignStatus or an exchange must have set first.
        String urlStr = String.format("https://graph.instagram.com/me/media?fields=%s&access_token=%s", mediaFields, accessToken);
        JSONObject o = null;
        try {
            o = HttpRequester.getContainsError(urlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An OAuthException means the token is no longer valid: sign out and notify the listener
        if (o != null && !TextUtils.isEmpty(o.optString("error"))) {
            JSONObject oError = o.optJSONObject("error");
            if (oError != null && !TextUtils.isEmpty(oError.optString("type"))
                    && (oError.optString("type").compareToIgnoreCase("OAuthException") == 0)) {
                signout();
                // The listener hears onNoPhotos through AppContext.postDelayed after 100 ms, not
                // straight from the background task.
                AppContext.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasListener())
                            listener.get().onNoPhotos();
                    }
                }, 100L);
            }

            // Any error reply returns null, whether or not it is an OAuthException, and only an
            // OAuthException signs out.
            return null;
        }

        if (o != null) {
            return new Gson().fromJson(o.toString(), MediaListObject.class);
        }

        return null;

    }

    private long parseTimestamp(String value) {
        // The Z pattern reads numeric offsets such as +0000. A parse failure returns 0, and a null
        // value throws inside parse, which the Throwable branch also turns into 0.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault());
        try {
            return parser.parse(value).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

}
