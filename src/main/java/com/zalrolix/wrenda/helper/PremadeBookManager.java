/*
 * Keeps an in-memory list of the user's premade photo books, filled either from the server or from
 * the JSON cached in app preferences under the current account's email. Both sources go through
 * parseBooks, which clears and rebuilds the shared books list and booksById map, drops IDs the
 * user removed locally, caches the raw response when asked, resets several UI flags and recomputes
 * the per-source counts. syncPremadeBooks announces a finished server load with a local broadcast,
 * while loadBooks reports through listener callbacks instead. updateBooksStatus rewrites the cache
 * before calling the server, so the cached state can run ahead of the server reply.
 */
package com.zalrolix.wrenda.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Track the latest premade photo book list of user. Save them to cache.
 */
public class PremadeBookManager {

    private static final String LOG_TAG = "j";
    private static PremadeBookManager instance;
    /**
     * Computed once when the class loads; every method that reads or writes the cache first
     * rebuilds it from the current email, so a change of account is picked up.
     */
    private static String lastBooksKey = "last_premade_books_" + AccountManager.getEmail();
    /**
     * Preference key of a pipe-separated list of book IDs that parseBooks leaves out; like
     * lastBooksKey it is rebuilt from the current email before each parse.
     */
    public static String removedBooksKey = "premade_books_removed_" + AccountManager.getEmail();
    private int freeprintsCount = 0;
    private int instagramCount = 0;
    /**
     * Only parseBooks and clearBooks set these counts; totalCount is the size of the list after
     * locally removed books are dropped.
     */
    private int totalCount = 0;

    public static PremadeBookManager getInstance() {
        if (instance == null) {
            instance = new PremadeBookManager();
        }
        return instance;
    }

    private PremadeBookManager() {
    }

    /**
     * Duplicates are ignored, so a listener is notified once per load however often it is added.
     */
    public void addListener(PremadeBookListener listener) {
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }

    public void removeListener(PremadeBookListener listener) {
        listeners.remove(listener);
    }

    /*
     * At start: the cached list first, then the server's.
     */
    public void refresh() {
        // The cached parse fills the list at once but sends no broadcast; the server parse that
        // follows replaces it and broadcasts on success.
        loadCachedBooks();
        syncPremadeBooks();
    }

    /*
     * Sync premade book list from server, cache it and broadcast a refresh
     */
    public void syncPremadeBooks() {
        // Logged-out users get no request and no broadcast.
        if (!AccountManager.hasLogin())
            return;
        WrendaApiClient.getsInstance().preMadeBooks(AccountManager.getEmail(), new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // needCache true stores this response as the new cache; instagram_book_count is
                // not read on this path, so instagramBookCount keeps its last value.
                parseBooks(response, true, null);

                broadcastRefresh();
            }

            @Override
            public void onError(JSONObject error) {
                // On failure the list and cache stay as they were and no broadcast is sent.
                Logger.d(LOG_TAG, HttpHelper.MESSAGE_KEY);
            }
        });
    }

    /**
     * Server-reported Instagram book total, set only by loadBooks; unlike instagramCount it does
     * not depend on which books remain in the list.
     */
    private int instagramBookCount = 0;

    private void setInstagramBookCount(int instagramBookCount) {
        this.instagramBookCount = instagramBookCount;
    }

    private void setFreeprintsCount(int count) {
        freeprintsCount = count;
    }

    public int getFreeprintsCount() {
        return freeprintsCount;
    }

    private void setInstagramCount(int totalCount) {
        instagramCount = totalCount;
    }

    public int getInstagramCount() {
        return instagramCount;
    }

    private void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    private void broadcastRefresh() {
        Intent intent = new Intent();
        // Must match the action in registerRefreshReceiver's filter, or receivers never hear the
        // refresh.
        intent.setAction("refresh_premadebook_notification");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    public void registerRefreshReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(receiver, new IntentFilter("refresh_premadebook_notification"));
    }

    public void unregisterRefreshReceiver(BroadcastReceiver receiver) {
        // Pass the same receiver object that was registered; LocalBroadcastManager keeps a
        // registered receiver until then.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(receiver);
    }

    /*
     * Update premade books status to server
     */
    public void updateBooksStatus(ArrayList<String> bookIDs, String action, WrendaApiClient.JsonCallback jsonCallback) {
        if (!AccountManager.hasLogin())
            return;
        // Nothing happens unless there is at least one ID and a non-empty action; in those cases,
        // and when logged out, jsonCallback is never called.
        if (bookIDs != null && bookIDs.size() > 0) {
            if (TextUtils.isEmpty(action)) {
                Logger.e(LOG_TAG, "updatePremadeBooksStatus--->action==null");
                return;
            }

            // The cache is rewritten first, with these IDs marked opened, so the local list shows
            // the change even if the server call later fails.
            reloadCachedBooks(bookIDs);

            WrendaApiClient.getsInstance().updatePreMadeState(bookIDs, action, jsonCallback);
        } else {
            Logger.e(LOG_TAG, "updatePremadeBooksStatus--->bookIDs==null");
        }
    }

    /**
     * Re-parses the cached response with bookIDs as the change list and needCache true, so the
     * opened status is saved back into the cache; with no cache nothing changes.
     */
    private void reloadCachedBooks(ArrayList<String> bookIDs) {
        if (!AccountManager.hasLogin())
            return;
        lastBooksKey = "last_premade_books_" + AccountManager.getEmail();

        String cachedBooks = AppPreferences.instance().getString(lastBooksKey, null);
        if (!TextUtils.isEmpty(cachedBooks)) {
            try {
                JSONObject jo = new JSONObject(cachedBooks);
                parseBooks(jo, true, bookIDs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks of loadBooks; onBooksLoaded receives the shared books field itself, not a copy.
     */
    public interface PremadeBookListener {
        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> books);

        public void onBooksFailed(JSONObject error);
    }

    /**
     * Listeners added through addListener persist across loads; loadBooks keeps its own listener
     * only for one request.
     */
    private ArrayList<PremadeBookListener> listeners = new ArrayList<>();
    /**
     * Shared with getBooks callers and rebuilt in place by each parse.
     */
    ArrayList<PhotoBookManager.BookRecord> books = new ArrayList<PhotoBookManager.BookRecord>();
    /**
     * Holds the same record objects as books, keyed by ID; a later book with a repeated ID
     * replaces the earlier map entry while both stay in the list.
     */
    HashMap<String, PhotoBookManager.BookRecord> booksById = new HashMap<>();

    /*
     * Request premade photo book list from server
     */
    public void loadBooks(final PremadeBookListener listener, final boolean needCache) {
        if (!AccountManager.hasLogin())
            return;
        try {
            // If this listener was already registered through addListener, it is still removed
            // once this request finishes.
            if (listener != null && listeners.contains(listener) == false) {
                addListener(listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        WrendaApiClient.getsInstance().preMadeBooks(AccountManager.getEmail(), new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        JSONArray booksAry = response.optJSONArray("books");
                        if (booksAry != null && booksAry.length() > 0) {
                            // The analytics event is sent only for a non-empty list.
                            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "getBookList", "Count=" + booksAry.length(), 1L);
                        }

                        // A missing field gives 0, which leaves the premade tab hidden unless the
                        // parsed list has books.
                        int instagramBookCount = response.optInt("instagram_book_count");
                        setInstagramBookCount(instagramBookCount);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PhotobookLogger.sendExceptionToGA(ex);
                }

                // A null response throws inside parseBooks and is caught there, so listeners then
                // get the cleared, empty list.
                ArrayList<PhotoBookManager.BookRecord> bookRecords = parseBooks(response, needCache, null);
                // Every registered listener hears the result, not only the one passed in.
                for (PremadeBookListener l : listeners) {
                    l.onBooksLoaded(bookRecords);
                }
                try {
                    if (listener != null && listeners.contains(listener) == true) {
                        removeListener(listener);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject error) {
                Logger.d(LOG_TAG, HttpHelper.MESSAGE_KEY);

                // Failures leave books and cache untouched; only the callbacks fire.
                for (PremadeBookListener l : listeners) {
                    l.onBooksFailed(error);
                }
                try {
                    if (listener != null && listeners.contains(listener) == true) {
                        removeListener(listener);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * changeList names books whose status is forced to opened before it is read; synchronized so
     * two parses cannot interleave clearing and filling the shared list.
     */
    private synchronized ArrayList<PhotoBookManager.BookRecord> parseBooks(JSONObject response, boolean needCache, ArrayList<String> changeList) {
        try {
            if (books != null) {
                // Clearing happens before anything is read, so a response without a books array,
                // or one that fails part way, leaves an empty or partial list.
                books.clear();
            }
            if (booksById != null) {
                booksById.clear();
            }
            JSONArray booksAry = response.optJSONArray("books");
            if (booksAry == null) {
                // Without a books array the cache, flags and counts are not touched.
                return books;
            }
            // get "removed books ids"
            ArrayList<String> removedBookIDs = new ArrayList<>();
            removedBooksKey = "premade_books_removed_" + AccountManager.getEmail();
            // Example: a stored value a|b gives IDs a and b, and books with either ID are skipped
            // below.
            String rbooks = AppPreferences.instance().getString(removedBooksKey, "");
            if (!TextUtils.isEmpty(rbooks)) {
                String[] rbooksarray = rbooks.split("\\|");
                if (rbooksarray != null) {
                    for (int i = 0; i < rbooksarray.length; i++) {
                        String value = rbooksarray[i];
                        removedBookIDs.add(value);
                    }
                }
            }

            for (int i = 0; i < booksAry.length(); i++) {
                Object obj = booksAry.get(i);
                // A non-object entry makes the cast throw, and the outer catch ends the parse with
                // the books read so far, skipping caching, flags and counts.
                JSONObject bookJO = (JSONObject) obj;
                if (bookJO == null) {
                    continue;
                }
                PhotoBookManager.BookRecord book = new PhotoBookManager.BookRecord();
                if (!bookJO.isNull("book_id")) {
                    book.bookId = bookJO.optString("book_id");
                }
                // The ID is read before this check, so a removed book is dropped before any other
                // field is parsed.
                if (removedBookIDs.size() > 0 && removedBookIDs.contains(book.bookId)) {
                    continue;
                }
                if (!bookJO.isNull("book_name")) {
                    // Fields go into the record as written here: book_name into pages and
                    // book_pages into typeCode; a non-numeric book_pages makes getInt throw and
                    // ends the parse.
                    book.pages = bookJO.optString("book_name");
                }
                if (!bookJO.isNull("book_pages")) {
                    book.typeCode = bookJO.getInt("book_pages");
                }
                if (!bookJO.isNull("cover")) {
                    book.version = bookJO.optString("cover"); //cover url
                }
                if (!bookJO.isNull("create_time")) {
                    String timeString = bookJO.optString("create_time");
                    if (!TextUtils.isEmpty(timeString)) {
                        // parseDateToMillis falls back to the current time for a string it cannot
                        // read.
                        long time = parseDateToMillis(timeString);
                        book.createTime = time;
                    }
                }

                // Books whose status was just changed are marked as opened
                if (changeList != null && changeList.contains(book.bookId)) {
                    // The change is written into the response JSON itself, so when needCache is
                    // true the cached copy keeps the opened status.
                    bookJO.put("status", "opened");
                }


                if (!bookJO.isNull("is_new")) {
                    int isNew = bookJO.getInt("is_new");
                    // An is_new of 0 marks the book synced; any other number marks it unread for
                    // hasUnreadBooks. Without is_new the record keeps its default.
                    book.synced = isNew == 0;
                }
                if (!bookJO.isNull("status")) {
                    book.note = bookJO.optString("status");
                }
                if (!bookJO.isNull("from")) {
                    // Case is ignored; any other value leaves source unset, so such books count
                    // toward totalCount only.
                    if (bookJO.optString("from").toLowerCase().equals("freeprints")) {
                        book.source = PhotoBookManager.BookSource.FREEPRINTS;
                    } else if (bookJO.optString("from").toLowerCase().equals("instagram")) {
                        book.source = PhotoBookManager.BookSource.INSTAGRAM;
                    }
                }
                // Every premade record is flagged hidden and edited, whatever the server sent.
                book.hidden = true;

                book.edited = true;
                if (books == null) {
                    books = new ArrayList<PhotoBookManager.BookRecord>();
                }
                books.add(book);
                booksById.put(book.bookId, book);
            }
            if (needCache) {
                lastBooksKey = "last_premade_books_" + AccountManager.getEmail();
                // The whole response, including any opened status written above, replaces the
                // cache.
                AppPreferences.instance().putString(lastBooksKey, response.toString());
            }
            // Only the first unread book decides which close flag is reset: an Instagram source
            // picks the Instagram key, any other source the general key.
            for (int i = 0; i < books.size(); i++) {
                PhotoBookManager.BookRecord book = books.get(i);
                if (book.synced == false) {
                    if (book.source == PhotoBookManager.BookSource.INSTAGRAM) {
                        AppPreferences.instance().putBoolean("premade_books_selectphoto_hasclickclose_instagram", false);
                    } else {
                        AppPreferences.instance().putBoolean("premade_books_selectphoto_hasclickclose", false);
                    }
                    break;
                }
            }

            // A single book still at status normal is enough to reset has_click_mybooks.
            for (int i = 0; i < books.size(); i++) {
                PhotoBookManager.BookRecord book = books.get(i);
                if (!TextUtils.isEmpty(book.note) && book.note.equalsIgnoreCase("normal")) {
                    AppPreferences.instance().putBoolean("has_click_mybooks", false);
                    break;
                }
            }

            //calculate the booktype count
            try {
                // Example: two Freeprints books, one Instagram book and one with no source give
                // counts 2 and 1 and a total of 4.
                int freebooks = 0;
                int ibooks = 0;
                Iterator<PhotoBookManager.BookRecord> booksAll = books.iterator();
                while (booksAll.hasNext()) {
                    PhotoBookManager.BookRecord rec = booksAll.next();
                    if (rec.source == PhotoBookManager.BookSource.FREEPRINTS) {
                        freebooks++;
                    } else if (rec.source == PhotoBookManager.BookSource.INSTAGRAM) {
                        ibooks++;
                    }
                }
                setFreeprintsCount(freebooks);
                setInstagramCount(ibooks);
                setTotalCount(books.size());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

    /**
     * needCache is false because the data already came from the cache; a cache that is not valid
     * JSON is logged and the list stays as it was.
     */
    public void loadCachedBooks() {
        if (!AccountManager.hasLogin())
            return;
        lastBooksKey = "last_premade_books_" + AccountManager.getEmail();

        String cachedBooks = AppPreferences.instance().getString(lastBooksKey, null);
        if (!TextUtils.isEmpty(cachedBooks)) {
            try {
                JSONObject jo = new JSONObject(cachedBooks);
                parseBooks(jo, false, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads yyyy-MM-dd HH:mm:ss in the device's time zone; a string that does not match yields the
     * current time, since date starts as now.
     */
    private long parseDateToMillis(String dateStr) {
        Date date = new Date();

        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = simpleDateFormat.parse(dateStr);
            System.out.println(date.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Returns the live list, which the next parse clears and refills.
     */
    public ArrayList<PhotoBookManager.BookRecord> getBooks() {
        return books;
    }

    /**
     * A book counts as unread when its synced flag is false, which parseBooks sets from a nonzero
     * is_new.
     */
    public boolean hasUnreadBooks() {
        if (books != null && books.size() > 0) {
            for (PhotoBookManager.BookRecord rec : books) {
                if (rec.synced == false) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getBookCount() {
        return books != null ? books.size() : 0;
    }

    public boolean hasBooks() {
        if (books != null && books.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets memory only; the cached response and removed-ID list in preferences stay, so
     * loadCachedBooks can bring the list back.
     */
    public void clearBooks() {
        if (books != null) {
            books.clear();
        }
        if (booksById != null) {
            booksById.clear();
        }
        freeprintsCount = 0;
        instagramCount = 0;
        totalCount = 0;
        instagramBookCount = 0;
    }

    /**
     * True when the book being made is a premade book.
     */
    public boolean isPremadeFlow() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        return book != null && book.isPremadeBook();
    }

    /**
     * True when the premade book being made was opened before (its status is no longer "normal").
     */
    public boolean isPremadeEditing() {
        if (!isPremadeFlow()) {
            return false;
        }
        // isPremadeFlow has just checked that the current book is non-null; a book ID missing from
        // the map counts as not editing.
        PhotoBookManager.BookRecord record = booksById.get(PhotoBookManager.getInstance().getCurrentBook().getPremadeBookId());
        return record != null && !TextUtils.isEmpty(record.note) && !record.note.equalsIgnoreCase("normal");
    }

    /**
     * One photo for each page of the smallest book.
     */
    public int getMinPhotoCount() {
        return DeveloperPreference.pageMinNum();
    }

    /**
     * The server's photo limit, else one photo for each page of the largest book.
     */
    public int getMaxPhotoCount() {
        return AppPreferences.instance().getInt("maxPhotos", DeveloperPreference.pageMaxNum(false));
    }

    /**
     * The premade tab stays shown while the user has premade books, or the server still counts
     * Instagram books for the user (after they were bought and left the list).
     */
    public boolean isPremadeBookTabVisible() {
        return totalCount > 0 || instagramBookCount > 0;
    }

    public boolean hasFreeprintsBooks() {
        return freeprintsCount > 0;
    }

}
