/*
 * Keeps one shared registry of photo books: a map cache of loaded books, the book being edited,
 * and a primary/secondary pair of new books. These are backed by rows in PhotoBookDatabase that
 * carry uuid, type, hide flag and timestamps. Lookups go through getBookById, which loads from
 * storage on a cache miss and deletes the record of any book that cannot be loaded or has no
 * pages, so many listing and copying methods also prune broken books as they read. Creating or
 * opening a book mostly goes through setCurrentBook, which registers it with the undo manager and
 * stores its id under last_book_id so getCurrentBook can reopen it later. Edits are announced
 * through a local broadcast, and template files and upload states can be cleared for all books.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.CloudUploadController;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * All state lives in the single instance from getInstance, so every caller sees the same cache,
 * current book and primary/secondary slots.
 */
public class PhotoBookManager {
    private static final String TAG = "r";
    /**
     * Maps book id to a loaded PhotoBook. It is filled by getBookById, setCurrentBook, cacheBook
     * and copyBook, and emptied per id by deleteBook and hideBook; an entry whose book has no
     * pages is reloaded on the next getBookById.
     */
    private HashMap<String, PhotoBook> bookCache = new HashMap<>();
    /**
     * The book being edited; set through setCurrentBook in most paths, while swapCloudBooks
     * assigns it directly without touching the cache or last_book_id.
     */
    private PhotoBook currentBook;
    /**
     * Together with secondaryBook, a pair of new empty books kept only while PromoOverlayManager
     * is enabled: createEmptyBook fills one slot per its isPrimaryBook flag, swapCloudBooks keeps
     * one and deletes the other, deleteCurrentBooks deletes both.
     */
    private PhotoBook primaryBook;
    private PhotoBook secondaryBook;

    /**
     * Lazy holder: the JVM builds INSTANCE on the first getInstance call, and class initialization
     * guarantees that happens once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final PhotoBookManager INSTANCE = new PhotoBookManager();
    }

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private PhotoBookManager() {
    }

    public static PhotoBookManager getInstance() {
        return InstanceHolder.INSTANCE;

    }

    /**
     * This lists visible rows of type 0 or 4, newest first. It returns null only when the query
     * gives no cursor. A row whose book cannot be loaded, or has zero pages, is dropped from the
     * result and its database row is deleted.
     */
    public List<BookRecord> loadBookRecords() {

        // Binds hide to 0 and type to 0 or 4; columns are then read by index as 0 uuid, 1 book id,
        // 2 create time, 3 last modify time.
        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("hide = ? AND ( type = ? OR type = ? ) ", new String[]{"0", "0", "4"}, "last_modify_time DESC ");
        if (cursor == null) {
            return null;
        }

        List<BookRecord> items = new ArrayList<>();
        // Ids are queued and deleted only after the cursor is closed, so the table is not changed
        // while the query is walked.
        List<String> removedBookIds = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                BookRecord record = new BookRecord();
                record.uuid = cursor.getString(0);// uuid
                record.bookId = cursor.getString(1);// book id
                record.createTime = cursor.getLong(2);
                record.lastModifyTime = cursor.getLong(3);

                // When loading fails, getBookById has already deleted the record and removed the
                // cart item; the id is queued here as well.
                PhotoBook b = getBookById(record.bookId);
                if (b == null) {
                    removedBookIds.add(record.bookId);
                    continue;
                }

                // fix the problem book with zero page
                if (b.getPageSize()<=0){
                    // This is checked apart from getBookById's own getPages check; a book dropped
                    // here is removed only from the database at the end, not from the cache or its
                    // file.
                    removedBookIds.add(record.bookId);

                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Book Exception", "remove automatically", ServerConfig.getInstallID()+" "+ServerConfig.getInstallID(), 1L);
                    continue;
                }

                // The pages field receives the book's display name, not a page count.
                record.pages = b.getPhotoBookName();

                items.add(record);
            }

        } catch (Exception e) {
            AnalyticsTracker.sendExceptionToCloud(e);
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        for (String id : removedBookIds) {
            PhotoBookDatabase.getInstance().deleteBook(id);
        }

        return items;

    }

    /**
     * Selects the complement of loadBookRecords' filter, rows that are hidden or whose type is
     * neither 0 nor 4, and removes each through deleteBook, so cache, file and last_book_id are
     * cleared too. Returns null on every path.
     */
    public List<BookRecord> deleteVisibleBooks() {

        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("hide <> ? OR ( type <> ? AND type <> ? ) ", new String[]{"0", "0", "4"}, null);
        if (cursor == null) {
            return null;
        }

        try {
            // Ids are gathered first so the table is not changed by deleteBook while this cursor
            // walks it.
            List<String> removedBookIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                removedBookIds.add(cursor.getString(1));
            }

            for (String id : removedBookIds) {
                deleteBook(id);
            }

        } finally {
            cursor.close();
        }

        return null;

    }

    /**
     * Removes every type 4 row through deleteBook, whether hidden or not.
     */
    public void deleteOnlineBooks() {

        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("type = ?", new String[]{"4"}, null);
        if (cursor != null) {

            try {
                List<String> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(1));
                }

                for (String id : ids) {
                    deleteBook(id);
                }

            } finally {
                cursor.close();
            }

        }

    }


    /**
     * Deletes each book that loadBookRecords lists; an exception for one book is logged and the
     * rest are still deleted.
     */
    public void deleteLoadedBooks() {
        List<BookRecord> books = loadBookRecords();
        for (BookRecord b : books) {
            if (b != null) {

                try {
                    if (b.bookId != null) {
                        deleteBook(b.bookId);
                    }
                } catch (Exception e) {
                    PhotobookLogger.error(e.toString());
                }

            }
        }
    }

    /**
     * Only the first row, the newest visible type 3 book, is read; type 3 is what createEmptyBook
     * and updateBookType write for drafts. If that book fails to load, getBookById deletes its
     * record and null is returned.
     */
    public PhotoBook getLatestDraftBook() {

        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("hide = ? AND type = ? ", new String[]{"0", "3"}, "last_modify_time DESC ");

        if (cursor == null) {
            return null;
        }

        try {

            if (cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                String bookId = cursor.getString(1);

                return getBookById(bookId);

            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Collects type 4 books regardless of the hide flag, newest first; books that fail to load are
     * left out and their records deleted by getBookById.
     */
    public ArrayList<PhotoBook> getOnlineBooks() {
        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("type = ? ", new String[]{"4"}, "last_modify_time DESC ");
        ArrayList<PhotoBook> list = new ArrayList<>();
        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(0);
                    String bookId = cursor.getString(1);
                    PhotoBook pb = getBookById(bookId);
                    if (pb != null) {
                        list.add(pb);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Type 4 rows only, with hide bound to 1 for true and 0 for false, newest first.
     */
    public ArrayList<PhotoBook> getBooksByHidden(boolean isHidden) {
        Cursor cursor = PhotoBookDatabase.getInstance().queryBooks("hide = ? AND type = ? ", new String[]{isHidden ? "1" : "0", "4"}, "last_modify_time DESC ");
        ArrayList<PhotoBook> list = new ArrayList<>();
        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(0);
                    String bookId = cursor.getString(1);

                    list.add(getBookById(bookId));
                }
            } finally {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * Reuses the newest draft unless there is none or allowCreateNewCloudBook is true. Example:
     * with a draft present and false passed, the draft becomes current and nothing is inserted;
     * with true, a new version 1.6 book is made current and stored as type 3.
     */
    public PhotoBook createEmptyBook(boolean allowCreateNewCloudBook, boolean isPrimaryBook) {

        boolean allowCreateNewBook = allowCreateNewCloudBook;

        PhotoBook draftBook = getLatestDraftBook();
        if (draftBook == null || allowCreateNewBook) {

            PhotoBook emptyBook = new PhotoBook("1.6", isPrimaryBook);

            // The insert below reads the id from currentBook, which is emptyBook at this point.
            setCurrentBook(emptyBook);
            emptyBook.initialize();

            // save to database
            ContentValues values = new ContentValues();
            values.put("version", "1.6");
            values.put("uuid", currentBook.getBookId());
            values.put("create_time", new Date().getTime());
            values.put("last_modify_time", new Date().getTime());
            values.put("type", 3);

            PhotoBookDatabase.getInstance().insertBook(values);

            // The new book fills a slot only while the promo overlay is enabled; when disabled
            // both slots are cleared, so swapCloudBooks then returns without doing anything.
            if (PromoOverlayManager.getInstance().isEnabled()) {
                if (isPrimaryBook) {
                    primaryBook = emptyBook;
                } else {
                    secondaryBook = emptyBook;
                }
            } else {
                primaryBook = null;
                secondaryBook = null;
            }
        } else {
            // The existing draft is returned as it is; no row is inserted and the
            // primary/secondary slots are left unchanged.
            setCurrentBook(draftBook);
        }

        return currentBook;
    }

    /**
     * Builds a book from picked photos, theme and logos, makes it current and stores a type 0 row;
     * the row's version is 1.6 whatever version is passed to the constructor.
     */
    public PhotoBook createBookFromPhotos(String version, List<Photo> pages, JSONObject theme, Photo logo, Photo backLogo) {
        PhotoBook photoBook = new PhotoBook(version, pages, theme, logo, backLogo);
        setCurrentBook(photoBook);
        photoBook.initialize();
        // save to database
        ContentValues values = new ContentValues();
        values.put("version", "1.6");
        values.put("uuid", currentBook.getBookId());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 0);
        PhotoBookDatabase.getInstance().insertBook(values);
        return currentBook;
    }

    /**
     * Loads a book from server JSON and makes it current; non-personal books are flagged HQ.
     * Example: isPersonal false with a product SelfServiceDialogs supports gives hide 0, while any
     * personal book gives hide 1. Returns whether the insert gave a positive row id.
     */
    public boolean addOnlineBook(final JSONObject photoBookData, boolean isPersonal, boolean cloudOnly, PhotoBook.PhotoBookListener listener) {
        PhotoBook tmpPhotoBook = PhotoBook.loadWithOnlineJSON(photoBookData, isPersonal, cloudOnly, listener);

        setCurrentBook(tmpPhotoBook);
        if (!isPersonal) {
            currentBook.setHqBook(true);
        }

        boolean needHide = isPersonal || !SelfServiceDialogs.getInstance().isSupported(currentBook.getProductId());
        // save to database
        ContentValues values = new ContentValues();
        values.put("version", currentBook.getClientVersion());
        values.put("uuid", currentBook.getBookId());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 0);
        values.put("hide", needHide ? 1 : 0);

        long id = PhotoBookDatabase.getInstance().insertBook(values);

        return id > 0;
    }

    /**
     * Premade books are not made current or cached; they get a type 4 row, hidden when their
     * product is not supported.
     */
    public PhotoBook addPremadeBook(final JSONObject photoBookData, String premadeBookId, PhotoBook.PhotoBookListener listener) {
        PhotoBook photoBook = PhotoBook.loadWithOnlineJSONSelf(premadeBookId, photoBookData, listener);
        photoBook.setPremade(true);
        boolean needHide = !SelfServiceDialogs.getInstance().isSupported(photoBook.getProductId());
        // save to database
        ContentValues values = new ContentValues();
        values.put("version", photoBook.getClientVersion());
        values.put("uuid", photoBook.getBookId());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 4);
        values.put("hide", needHide ? 1 : 0);

        PhotoBookDatabase.getInstance().insertBook(values);

        return photoBook;
    }

    /**
     * Copies as a new book and saves it to storage before adding its row, keeps type 4 when the
     * source is premade, then reports the new id to the server with the CREATED action. The copy
     * is neither cached nor made current.
     */
    public PhotoBook duplicateBook(String id) {
        PhotoBook originBook = getBookById(id);
        if (originBook == null) {
            return null;
        }

        PhotoBook book = originBook.copyBookAsNew();

        book.saveToStorage();
        // save to database
        ContentValues values = new ContentValues();
        values.put("version", book.getClientVersion());
        values.put("uuid", book.getBookId());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());

        if (originBook.isPremadeBook()) {
            values.put("type", 4);
        } else {
            values.put("type", 0);
        }

        PhotoBookDatabase.getInstance().insertBook(values);

        requestBookOpen("CREATED", PBCart.getInstance().getCartId(), book.getBookId());

        return book;
    }

    /**
     * Unlike duplicateBook, caches the copy, does not report it, and stores it as type 2, which
     * falls outside loadBookRecords' 0/4 filter and inside deleteVisibleBooks' selection.
     */
    public PhotoBook copyBook(String id, boolean isPersonal) {
        PhotoBook originBook = getBookById(id);
        if (originBook == null) {
            return null;
        }

        PhotoBook book = originBook.copyBook(isPersonal);
        book.saveToStorage();
        bookCache.put(book.getBookId(), book);

        // save to database
        ContentValues values = new ContentValues();
        values.put("version", book.getClientVersion());
        values.put("uuid", book.getBookId());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 2);

        PhotoBookDatabase.getInstance().insertBook(values);

        return book;
    }

    /**
     * The current book is deleted but the field itself is left set; the two slots are deleted and
     * nulled. If the current book is also in a slot, deleteBook runs twice for that id.
     */
    public void deleteCurrentBooks() {
        if (currentBook != null) {
            deleteBook(currentBook.getBookId());
        }
        if (secondaryBook != null) {
            deleteBook(secondaryBook.getBookId());
            secondaryBook = null;
        }

        if (primaryBook != null) {
            deleteBook(primaryBook.getBookId());
            primaryBook = null;
        }
    }

    /**
     * Removes the book from cache, database and app-private file storage, and forgets last_book_id
     * when it names this book, so getCurrentBook will not try to reopen it.
     */
    public void deleteBook(String bookId) {
        bookCache.remove(bookId);
        PhotoBookDatabase.getInstance().deleteBook(bookId);
        PurpleRainApp.getLastInstance().deleteFile(PhotoBook.getPhotoBookFileName(bookId));

        String lastBookId = AppPreferences.instance().getString("last_book_id", null);
        if (bookId != null && lastBookId != null && bookId.equals(lastBookId)) {
            AppPreferences.instance().remove("last_book_id");
        }
    }

    /**
     * Drops the cached copy but keeps the file and row; with hide 1, loadBookRecords no longer
     * lists it. True when updateBook reports a positive count.
     */
    public boolean hideBook(String bookId) {
        bookCache.remove(bookId);
        ContentValues values = new ContentValues();
        values.put("hide", 1);

        long result = PhotoBookDatabase.getInstance().updateBook(bookId, values);

        return result > 0;
    }

    /**
     * After a paid order each book of the cart is stored again as an ordered book: marked paid,
     * saved, and its record turned from a cart draft into a normal saved book. False when the
     * book is gone or its record was not updated.
     */
    public boolean resubmitPhotoBook(String bookId) {
        PhotoBook photoBook = getBookById(bookId);
        if (photoBook == null) {
            return false;
        }
        // The paid flag is saved to the book's file before its row is updated, so storage holds it
        // even when the row update returns 0.
        photoBook.setPaid(true);
        photoBook.saveToStorage();

        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("last_modify_time", new Date().getTime());
        long result = PhotoBookDatabase.getInstance().updateBook(bookId, values);

        return result > 0;
    }

    /**
     * Leaves the cache alone; a later getBookById loads the book from storage if hideBook removed
     * the entry.
     */
    public boolean unhideBook(String bookId) {

        ContentValues values = new ContentValues();
        values.put("hide", 0);

        long result = PhotoBookDatabase.getInstance().updateBook(bookId, values);

        return result > 0;
    }

    /**
     * First reports CREATED for the current book, which need not be photoBook. Then saves
     * photoBook and sets its row to type 3 for a draft or 0 otherwise; moving from 3 to 0 takes it
     * out of getLatestDraftBook's query.
     */
    public boolean updateBookType(PhotoBook photoBook, boolean isDraft) {

        if (currentBook != null) {
            PhotoBookManager.getInstance().reportBookAction("CREATED");
        }

        ContentValues values = new ContentValues();
        values.put("type", isDraft ? 3 : 0);
        photoBook.saveToStorage();
        long result = PhotoBookDatabase.getInstance().updateBook(photoBook.getBookId(), values);

        return result > 0;
    }

    /**
     * setCurrentBook(null) leaves last_book_id and the undo manager's book as they were, so
     * getCurrentBook can later reopen the last book.
     */
    public void onPhotoBookClosed() {
        Logger.d(TAG, "photo book closed");
        setCurrentBook(null);
    }

    /**
     * Marks the book as manually renamed and saves it to storage; the database row and its
     * last_modify_time are not updated. Returns true on every path that returns.
     */
    public boolean updateBookName(String bookId, String name) {

        PhotoBook photoBook = getBookById(bookId);
        photoBook.setBookName(name);
        photoBook.setManuallyRenamed(true);
        photoBook.saveToStorage();

        return true;
    }

    /**
     * A cached book with no pages counts as a miss and is reloaded. Example: a cached book with 0
     * pages whose file holds 3 pages is replaced in the cache by the loaded copy. If the reload
     * fails or still has no pages, the record, file and cart item are removed; a loaded pageless
     * book is still returned, though deleteBook has taken it out of the cache again.
     */
    public PhotoBook getBookById(String id) {
        PhotoBook result = bookCache.get(id);
        if (result == null || result.getPages() == null || result.getPages().size() <= 0) {
            result = PhotoBook.loadWithUUID(id);
            if (result != null)
                bookCache.put(id, result);

            if (result == null || result.getPages() == null || result.getPages().size() <= 0) {//delete incorrect book record.
                deleteBook(id);
                PBCart.getInstance().removeBookItem(id);
            }
        }
        return result;
    }

    /**
     * When the id cannot be loaded this returns null and also clears the current book.
     */
    public PhotoBook openBook(String bookId) {
        setCurrentBook(getBookById(bookId));
        return currentBook;
    }

    /**
     * Lazily restores the current book from last_book_id, sending an analytics event for each
     * restore. When loading fails, getBookById's delete also removes last_book_id, so later calls
     * return null without retrying.
     */
    public PhotoBook getCurrentBook() {
        if (currentBook == null) {
            String bookId = AppPreferences.instance().getString("last_book_id", null);
            if (!TextUtils.isEmpty(bookId)) {
                currentBook = openBook(bookId);
                try {

                    // Wrapped in try so an analytics failure cannot stop the restored book from
                    // being returned.
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "getCurrentPhotoBook!", "lastBookId=" + bookId + ", " + ServerConfig.getInstallID(), 1L);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return currentBook;
    }

    /**
     * A non-null book is registered with UndoRedoManager and the cache, and its id saved as
     * last_book_id; null only clears the field.
     */
    public void setCurrentBook(PhotoBook book) {
        if (book != null) {
            UndoRedoManager.INSTANCE.setPhotoBook(book);
            bookCache.put(book.getBookId(), book);
        }
        currentBook = book;
        if (currentBook != null) {
            AppPreferences.instance().putString("last_book_id", currentBook.getBookId());
        }
    }

    /**
     * Caches without changing the current book or undo state; null is ignored.
     */
    public void cacheBook(PhotoBook book) {
        if (book != null) {
            bookCache.put(book.getBookId(), book);
        }
    }

    /**
     * Called before a change: edits of the current book not yet recorded become their own undo
     * step, so the change that follows undoes back to this state. Without an undo session, or
     * with nothing changed, nothing is recorded.
     */
    public void backupCurrentBook() {
        PhotoBook book = getCurrentBook();
        if (book != null) {
            UndoRedoManager.INSTANCE.recordPageChange(book.getCurrentPageIndex());
        }
    }

    /**
     * Needs both slots set, otherwise does nothing. Example: true makes primaryBook current,
     * deletes secondaryBook everywhere and nulls that slot; false does the reverse. The field is
     * assigned directly, so last_book_id and the undo manager are not updated.
     */
    public void swapCloudBooks(boolean primaryBookSelected) {
        if (primaryBook == null || secondaryBook == null) {
            return;
        }

        if (primaryBookSelected) {
            currentBook = primaryBook;
            deleteBook(secondaryBook.getBookId());
            secondaryBook = null;
        } else {
            currentBook = secondaryBook;
            deleteBook(primaryBook.getBookId());
            primaryBook = null;
        }
    }

    public PhotoBook getPrimaryBook() {
        return this.primaryBook;
    }

    public PhotoBook getSecondaryBook() {
        return this.secondaryBook;
    }

    /**
     * Reports the action for the current book within the current cart id; does nothing without a
     * current book.
     */
    public void reportBookAction(String action) {

        if (currentBook != null) {

            PBCart cart = PBCart.getInstance();

            requestBookOpen(action, cart.getCartId(), currentBook.getBookId());

        }
    }

    /**
     * Results are only logged, and any exception thrown while starting the request is caught, so
     * callers never see a failure.
     */
    public void requestBookOpen(String action, String cartId, String bookId) {

        try {

            WrendaApiClient.getsInstance().sendBookAction(cartId, bookId, action, new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject jsonData) {
                    Logger.d("OPEN_PHOTO_BOOK", "SUCCESS");
                }

                @Override
                public void onError(JSONObject jsonData) {
                    Logger.d("OPEN_PHOTO_BOOK", "FAILED");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only runs for logged-in users, and getCurrentBook may restore the last book first. A book
     * with a premade id sends the broadcast carrying both ids; otherwise only the book id is sent.
     */
    public void broadcastBookEdited() {

        if (!AccountManager.hasLogin())
            return;

        PhotoBook photoBook = getCurrentBook();
        if (photoBook == null) {
            Logger.e(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, photoBook==null!");
            return;
        }
        String bookID = photoBook.getBookId();
        if (!TextUtils.isEmpty(photoBook.getPremadeBookId())) {
            String premadeBookID = photoBook.getPremadeBookId();

            Logger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, premade! " + premadeBookID);
            sendPremadeBookEditedBroadcast(photoBook.getBookId(), premadeBookID);
        } else {
            Logger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, normal! " + bookID);
            sendBookEditedBroadcast(bookID);
        }

    }

    private void sendBookEditedBroadcast(String bookID) {
        Intent fbyIntent = new Intent();
        fbyIntent.setAction("book_has_edited");
        fbyIntent.putExtra("book_has_edited_id", bookID);

        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(fbyIntent);

    }

    /**
     * Skips the broadcast when the premade id is found in the stored removed-books string, so a
     * book already handled there is not announced again.
     */
    private void sendPremadeBookEditedBroadcast(String bookID, String premadeBookID) {
        if (TextUtils.isEmpty(premadeBookID)) {
            Logger.e(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, premadebookID==null!");
            return;
        }
        String removedIDs = AppPreferences.instance().getString(PremadeBookManager.removedBooksKey, "");
        if (!TextUtils.isEmpty(removedIDs) && removedIDs.contains(premadeBookID)) {
            Logger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, already process the notification of this book!");
            return;
        }

        Intent fbyIntent = new Intent();
        fbyIntent.setAction("book_has_edited");
        fbyIntent.putExtra("book_has_edited_id", bookID);
        fbyIntent.putExtra("premade_book_has_edited_id", premadeBookID);

        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(fbyIntent);

    }

    /**
     * Receivers are matched on the book_has_edited action that both senders use; pass the same
     * receiver to unregisterBookEditedReceiver to stop delivery.
     */
    public void registerBookEditedReceiver(BroadcastReceiver mBookHasEditedBroadcast) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(mBookHasEditedBroadcast, new IntentFilter("book_has_edited"));

    }

    public void unregisterBookEditedReceiver(BroadcastReceiver mBookHasEditedBroadcast) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(mBookHasEditedBroadcast);
    }

    /**
     * The page's own book takes precedence over the current book; null when neither is available.
     * getCurrentBook runs first, so it may restore the last book even when the page's book is
     * used.
     */
    public static String getBookVersion(WDPage page) {
        PhotoBookManager manager = PhotoBookManager.getInstance();
        PhotoBook currentBook = manager.getCurrentBook();

        if (page != null && page.getBook() != null) {
            return page.getBook().getClientVersion();
        }

        if (currentBook != null) {
            return currentBook.getClientVersion();
        }

        return null;
    }


    /**
     * Loads every cart book and, when currentEdit is true, the current book, scanning their pages
     * for isPage; each getBookById call may load, cache or delete books as a side effect. A
     * non-null callback is then invoked.
     */
    public void checkPagesAndComplete(Activity activity, boolean currentEdit, CompletionCallback callback) {

        boolean isAllBadCover = false;

        for (String bookId : PBCart.getInstance().getBookItemIds()) {
            PhotoBook pb = PhotoBookManager.getInstance().getBookById(bookId);
            if (pb != null) {
                for (WDPage page : pb.getPages()) {
                    if (page.isPage()) {//be careful, "isPage" does not mean the page is right or correct !
                        isAllBadCover = true;
                        break;
                    }
                }
                if (isAllBadCover) {
                    break;
                }
            }
        }


        // current edit
        if (currentEdit) {
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
            if (currentBook != null) {
                for (WDPage page : currentBook.getPages()) {
                    if (page.isPage()) {//be careful, "isPage" does not mean the page is right or correct !
                        isAllBadCover = true;
                        break;
                    }
                }
            }
        }


        if (callback != null) {
            callback.onComplete();
        }
    }


    /**
     * Checks either all listed books or only the current book, shows the layout-deleted dialog
     * when an affected page is found, and returns true only in that case. Example: currentEdit
     * true with no current book returns false without a dialog.
     */
    public static boolean haveDeletedLayout(PhotoBook.PageListListener listener, boolean currentEdit) {
        boolean exist = false;

        ArrayList<PhotoBook> affectedBooks = null;
        ArrayList<WDPage> affectedPages = null;

        if (!currentEdit) {
            // currentEdit is false on this branch, so checkIfLayoutsDeleted receives false as
            // checkAllBooks.
            Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> deletedLayout = checkIfLayoutsDeleted(currentEdit);
            affectedBooks = deletedLayout.first;
            affectedPages = deletedLayout.second;
        } else {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            if (photoBook == null) {
                return exist;
            }
            affectedPages = photoBook.getLayoutDeletedPages(currentEdit);

            if (affectedPages != null) {

                affectedBooks = new ArrayList<>();
                affectedBooks.add(photoBook);

            }
        }

        if (affectedPages == null || affectedPages.isEmpty()) {
            return exist;
        }

        PhotoBook.showLayoutDeletedDialog(FBYActivity.getContext(), affectedBooks, affectedPages, listener, currentEdit);

        exist = true;

        return exist;
    }

    /**
     * Walks the books listed by loadBookRecords, so broken records are pruned along the way. Each
     * affected book is added once while all its pages are appended to the shared list; both lists
     * are empty, not null, when nothing is found.
     */
    public static Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> checkIfLayoutsDeleted(boolean checkAllBooks) {
        ArrayList<WDPage> affectedPages = new ArrayList<>();
        ArrayList<PhotoBook> affectedBooks = new ArrayList<>();

        PhotoBookManager manager = PhotoBookManager.getInstance();
        List<BookRecord> records = manager.loadBookRecords();
        if (records == null || records.isEmpty()) {
            return new Pair<>(affectedBooks, affectedPages);
        }

        for (BookRecord record : records) {

                PhotoBook book = manager.getBookById(record.bookId);
                if (book != null) {
                    ArrayList<WDPage> pages = book.getLayoutDeletedPages(checkAllBooks);
                    if (pages != null && !pages.isEmpty()) {

                        affectedPages.addAll(pages);
                        affectedBooks.add(book);
                    }
                }

        }

        return new Pair<>(affectedBooks, affectedPages);

    }


    /**
     * Deletes layout thumbnail files, the template image cache folder and template.db, then sets
     * template_lib_version to 0 or the base library version and reloads templates with the same
     * flag.
     */
    public static void clearTemplates(boolean setLibVersionToZero) {
        String[] files = PurpleRainApp.getLastInstance().fileList();
        String thumbPrefixFile = "layouttemplateThumbnail_";
        for (int i = 0; i < files.length; i++) {
            if (files[i].startsWith(thumbPrefixFile)) {
                PurpleRainApp.getLastInstance().deleteFile(files[i]);
            }
        }

        String imagePath = LayoutTemplateManager.getLayoutTemplateCachePath();
        File imageCacheFolder = new File(imagePath);
        if (imageCacheFolder.exists()) {
            String[] images = imageCacheFolder.list();
            for (int i = 0; i < images.length; i++) {
                // Each entry is deleted before the folder, since File.delete removes only an empty
                // directory.
                File imageFile = new File(imagePath + images[i]);
                if (imageFile.exists())
                    imageFile.delete();
            }
            imageCacheFolder.delete();
        }

        // A failure to delete the template database is ignored, so the version reset and reload
        // still run.
        try {
            PurpleRainApp.getLastInstance().getDatabasePath("template.db").delete();

        } catch (Exception e) {

        }

        if (setLibVersionToZero) {

            AppPreferences.instance().putString("template_lib_version", "0");

        } else {

            AppPreferences.instance().putString("template_lib_version", LayoutTemplateManager.getBaseTemplateLibVersion());

        }

        LayoutTemplateManager.getInstance().reload(setLibVersionToZero);
    }

    /**
     * Saves each listed book's cart items with true, then clears the status of both upload
     * controllers; an exception in the book loop is logged and the controllers are still cleared.
     */
    public static void clearPhotoItemUploadStatus() {

        try {
            List<BookRecord> records = PhotoBookManager.getInstance().loadBookRecords();
            for (BookRecord record : records) {
                String bookId = record.bookId;
                PhotoBook book = PhotoBookManager.getInstance().getBookById(bookId);
                if (book == null) {
                    continue;
                }

                book.saveCartItems(true);

            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }

        UploadController.sharedController().clearUploadStatus();
        CloudUploadController.sharedController().clearUploadStatus();

    }

    public enum BookSource {
        FREEPRINTS, INSTAGRAM
    }

    /**
     * Row summary built by loadBookRecords, which fills only uuid, bookId, createTime,
     * lastModifyTime and pages; the other fields keep their defaults.
     */
    public static class BookRecord {

        public String uuid;
        public String bookId;
        public long createTime;
        public long lastModifyTime;

        /**
         * Holds the book's display name from getPhotoBookName.
         */
        public String pages;

        public String version;
        public BookSource source = BookSource.FREEPRINTS;

        public String name;
        public boolean edited;
        public boolean synced;
        public boolean hidden;
        public boolean remote = false;
        public boolean premade;
        public String note;
        public boolean uploaded;
        public boolean locked;
        public boolean deleted;
        public int typeCode;
        public boolean cloud;

    }

    /**
     * Invoked by checkPagesAndComplete after its scans, when a callback is passed.
     */
    public interface CompletionCallback {

        void onComplete();

    }

}
