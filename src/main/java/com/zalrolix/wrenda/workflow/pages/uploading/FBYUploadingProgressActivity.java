/*
 * Shows the cart items that are still uploading, with progress for each, and leaves the screen
 * once uploading is done. On resume it registers receivers for connectivity and storage-mount
 * changes, starts the uploads and starts a 300 ms polling timer. Each tick off the main thread
 * checks the completion rule. If uploading is not done, it rebuilds the display list and posts an
 * adapter refresh and a network message to the main thread. If it is done, it returns an
 * "UploadFinished" result to the caller or opens a cart or basket screen. onPause undoes the
 * registrations and cancels the timer, so each resume and pause pair starts and stops one timer.
 */
package com.zalrolix.wrenda.workflow.pages.uploading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.LogUtils;
import com.alnoro.wrenda.commonlibrary.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.UploadManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observer is needed so netReceiver's observable can call update() on connectivity changes. The
 * observer is attached in onResume and detached in onPause.
 */
public class FBYUploadingProgressActivity extends FBYActivity implements Observer {

    private static final String TAG = "FBYUploadingProgressActivity";

    /**
     * Display list that refreshUploadItems replaces as a whole, from either the timer thread or
     * the main thread; the adapter reads whichever list is current. It holds not-yet-uploaded
     * items, one divider item, then uploaded items.
     */
    List<CartItem> uploadItems;
    private ListView listView;
    /**
     * Status line written by the storage receiver, by onResume and by the runnable the timer
     * posts; each sets both text and colour, so the last writer decides what is shown.
     */
    private TextView sdStatusText;
    private UploadAdapter uploadAdapter;
    private LayoutInflater layoutInflater;
    /**
     * Created anew in each startRefreshTimer call and cancelled in onPause, when uploading
     * finishes, or just before leaving for the design page after a delete.
     */
    private Timer refreshTimer;
    private BroadcastReceiver storageReceiver;
    private IntentFilter storageFilter;
    /**
     * Built when the activity is constructed, so it posts to the main thread's looper; the timer
     * uses it to move view updates off its own thread.
     */
    private Handler handler = new Handler();

    /**
     * Picks the destination in goToShoppingCart: true opens the shopping basket, false opens the
     * shopping cart.
     */
    private boolean jumpToShoppingBasket = false;

    // true when started for a self-service upload; the result is returned to the caller
    private boolean selfServiceUpload = false;

    /**
     * Its observable notifies this activity through update(); it is registered for the
     * connectivity broadcast only between onResume and onPause.
     */
    protected NetConnectionChangedReceiver netReceiver = new NetConnectionChangedReceiver();

    /**
     * Required override that does no work on this screen.
     */
    @Override
    protected void onCustomAction() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Each key is read only when present, so a missing extra or a missing bundle leaves
            // both flags at their false defaults.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Extra keys are matched exactly, including case, so callers must use these
                // spellings as they stand.
                if (bundle.containsKey("isSelfServiceUpLoad")) {
                    selfServiceUpload = bundle.getBoolean("isSelfServiceUpLoad");
                }
                if (bundle.containsKey("jumpTpShoppingBasket")) {
                    jumpToShoppingBasket = bundle.getBoolean("jumpTpShoppingBasket");
                }
            }

            this.setContentView(R.layout.upload_progress_activity);
            getSupportActionBar().b(true);
            this.setTitle(R.string.TXT_TITLE_UPLOADING);

            // initialize
            layoutInflater = LayoutInflater.from(this);
            sdStatusText = (TextView) findViewById(R.id.text_sd_unmounted);

            // listView
            listView = (ListView) findViewById(R.id.listView_upload);
            // The display list is built before the adapter is attached, so the first getCount
            // already sees the current items.
            if (listView != null) {
                refreshUploadItems();

                uploadAdapter = new UploadAdapter(this);
                listView.setAdapter(uploadAdapter);
            }
        } catch (Exception ex) {
            // A setup failure is only reported; the storage receiver and filter below are outside
            // this try and are still created.
            PhotobookLogger.sendExceptionToGA(ex);
        }

        // watches the external storage mount state
        storageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                try {
                    String status = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(status)) {
                        if (sdStatusText != null) {
                            sdStatusText.setText(R.string.str_waiting_uploading);
                            sdStatusText.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (sdStatusText != null) {
                            sdStatusText.setText(R.string.str_sd_card_unmounted);
                            sdStatusText.setTextColor(Color.RED);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry a file: URI for the mount point, and a filter with no data scheme
        // would not match intents that carry data, so without this line none of the three actions
        // would arrive.
        storageFilter.addDataScheme("file");
    }

    /**
     * Polls upload completion on a non-daemon Timer thread and triggers the upload run. It is
     * called once per onResume, and onPause cancels the timer it creates.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer(false);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    boolean isFinished = false;
                    // Completion rule: in self-service cart mode the cart must be complete,
                    // otherwise the cart order manager must report uploads finished. When
                    // selfServiceUpload is set, that result is overridden by whether the current
                    // photo book has all photo items set. For example, if the cart is incomplete
                    // but all items are set, the screen still finishes.
                    if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                        isFinished = SelfServiceCart.INSTANCE.isCartComplete();
                    } else {
                        isFinished = CartOrderManager.getInstance().isUploadFinished();
                    }
                    if (selfServiceUpload) {
                        isFinished = PhotoBookManager.getInstance().getCurrentBook().allPhotoItemsSet();
                    }
                    if (isFinished) {
                        try {
                            // Cancelling from inside the task stops later runs, but this run still
                            // carries on to the navigation below.
                            refreshTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (selfServiceUpload) {
                            // uploading finished. finish this page, and return
                            // to self service activity.
                            Intent i = new Intent();
                            i.putExtra("UploadFinished", true);
                            // The result is set before finish() so the calling activity receives
                            // the "UploadFinished" extra.
                            setResult(AppCompatActivity.RESULT_OK, i);
                            finish();
                        } else {
                            goToShoppingCart();
                        }
                    } else {
                        // The list is rebuilt here on the timer thread; only the view work is
                        // handed to the main thread below.
                        refreshUploadItems();

                        try {
                            // Adapter notifications and text changes must run on the main thread,
                            // so they are posted through the handler instead of run on the Timer
                            // thread.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        uploadAdapter.notifyDataSetChanged();
                                        // Checked on every tick, so a lost connection replaces the
                                        // storage message within about 300 ms, and the waiting
                                        // text comes back once the network returns.
                                        if (!NetworkUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                                            if (sdStatusText != null) {
                                                sdStatusText.setText(R.string.DLG_TEXT_NETWORK_ERROR);
                                                sdStatusText.setTextColor(Color.RED);
                                            }
                                        } else {
                                            if (sdStatusText != null) {
                                                sdStatusText.setText(R.string.str_waiting_uploading);
                                                sdStatusText.setTextColor(Color.BLACK);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception ex) {
                    PhotobookLogger.sendExceptionToGA(ex);
                }
            }

        };
        // The first run comes after 300 ms, then runs repeat every 300 ms. Timer.schedule uses
        // fixed delay, so a slow tick pushes back the next one instead of bunching runs.
        refreshTimer.schedule(task, 300, 300);
        // Uploading is started after the poller is scheduled, and again on every resume, because
        // onResume calls this method each time.
        UploadManager.sharedInstance().startUploading();
    }

    /**
     * Opens the basket or the cart depending on jumpToShoppingBasket, with a slide-in animation.
     */
    private void goToShoppingCart() {
        try {
            Intent intent = new Intent();
            if (this.jumpToShoppingBasket) {
                intent.setClass(this, WDShoppingBasketActivity.class);
            } else {
                intent.setClass(this, ShoppingCartActivity.class);
            }

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            // The transition override must follow startActivity to apply to this switch.
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            // finish() takes the progress screen off the back stack, so Back from the cart does
            // not return here.
            finish();
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Builds a fresh display list from the cart. For example, A uploaded with B and C pending
     * gives [B, C, divider, A]. An empty cart gives just [divider], so getCount is 1.
     */
    private void refreshUploadItems() {
        List<CartItem> cartItems = CartOrderManager.getInstance().getCartItems();
        List<CartItem> itemsUploadingList = new ArrayList<CartItem>();
        List<CartItem> itemsUploadedList = new ArrayList<CartItem>();
        List<CartItem> itemsOfNonSelfService = new ArrayList<CartItem>();

        for (CartItem item : cartItems) {
            // split cart items into uploaded and still uploading items
            if (item.isUploaded()) {
                itemsUploadedList.add(item);
            } else {
                itemsUploadingList.add(item);
            }
        }

        List<CartItem> displayItems = new ArrayList<CartItem>();

        // add items still uploading first
        displayItems.addAll(itemsUploadingList);
        // The adapter draws any item whose id is null or empty as the divider row; this
        // placeholder separates the pending and finished groups.
        displayItems.add(new CartItem()); // add a divider item
        // then add the uploaded items
        displayItems.addAll(itemsUploadedList);
        uploadItems = displayItems;
    }

    @Override
    protected void onResume() {

        AnalyticsTracker.sendTaplyticsView(this, "UploadingProgress");

        if (netReceiver != null) {
            // The observer is attached before the receiver is registered, and both are removed in
            // onPause.
            netReceiver.getObservable().addObserver(this);
            registerReceiver(netReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // The default "removed" means that if reading the state throws, the unmounted warning is
        // shown.
        String status = "removed";
        try {
            status = Environment.getExternalStorageState();
        } catch (Exception ex) {

        }
        // Environment.MEDIA_MOUNTED equals "mounted", so this matches the receiver's check; a null
        // state counts as unmounted.
        if (status != null && status.equalsIgnoreCase("mounted")) {
            if (sdStatusText != null) {
                sdStatusText.setText(R.string.str_waiting_uploading);
                sdStatusText.setTextColor(Color.BLACK);
            }
        } else {
            if (sdStatusText != null) {
                sdStatusText.setText(R.string.str_sd_card_unmounted);
                sdStatusText.setTextColor(Color.RED);
            }
        }
        // The receiver is registered on each resume and unregistered in onPause, so the two calls
        // must stay paired.
        registerReceiver(storageReceiver, storageFilter);
        // Both Dropbox branches need an API object; with none, neither the session nor requestCode
        // is touched.
        if (DropboxHelper.dropboxApi != null && DropboxHelper.dropboxApi.getSession().authenticationSuccessful()) {

            try {
                // Required to complete auth, sets the access token on the
                // session
                DropboxHelper.dropboxApi.getSession().finishAuthentication();
            } catch (Exception ex) {
                PhotobookLogger.sendExceptionToGA(ex);
            }
        } else if (DropboxHelper.dropboxApi != null
                && !DropboxHelper.dropboxApi.getSession().authenticationSuccessful()) {
            // Dropbox authentication failed or was cancelled: flag it so that
            // authentication is requested again
            DropboxHelper.requestCode = 1;
        }
        // A new timer is started on each resume; the one from the previous resume was cancelled in
        // onPause.
        startRefreshTimer();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Only delegates; all teardown happens in onPause.
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Each unregister has its own try because unregisterReceiver throws on a receiver that
            // is not registered; a failure here must not skip the storage receiver or the timer
            // below.
            netReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(netReceiver);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }

        try {
            unregisterReceiver(storageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Stops polling while the screen is paused, so no navigation or refresh happens in the
            // background until the next resume creates a new timer.
            refreshTimer.cancel();
            if (refreshTimer != null) {
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner adapter over the outer uploadItems list, using the outer layoutInflater; the
     * constructor's context is not stored.
     */
    class UploadAdapter extends BaseAdapter {

        public UploadAdapter(final Context context) {

        }

        @Override
        public int getCount() {
            // Returns 0 before the first refresh, when no list has been built yet.
            return uploadItems != null ? uploadItems.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            // A position outside the current list returns null instead of throwing; callers here
            // treat null as not a real row.
            try {
                return uploadItems.get(pos);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Only rows with a non-empty cart item id can be clicked, so the divider and null rows are
         * disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            CartItem item = (CartItem) getItem(position);
            if (item == null) {
                return false;
            }
            String key = item.getItemId();
            if (key != null && key.length() > 0) {
                return true;
            } else {
                return false;

            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, not treat every row
            // as clickable.
            return false;
        }

        /**
         * Both row kinds share one layout and rows are recycled, so each branch sets the
         * visibility of every part it uses. Otherwise a reused view could show another row's
         * divider, button or progress.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                CartItem uploadItem = (CartItem) getItem(position);
                String thumbUri = null;
                // A non-empty thumbnail is preferred; if the thumbnail is null or empty, the
                // item's own URI is loaded instead.
                if (uploadItem.getThumbnail() != null && !uploadItem.getThumbnail().isEmpty()) {
                    thumbUri = uploadItem.getThumbnail();
                } else {
                    thumbUri = uploadItem.getUri();
                }
                String thumbId = uploadItem.getUri();
                String cartItemId = uploadItem.getItemId();

                View item = convertView;
                if (item == null) {
                    item = layoutInflater.inflate(R.layout.upload_progress_list_item_uploading, parent, false);
                }

                // A non-empty id marks a real cart item; otherwise the else branch draws the
                // divider.
                if (cartItemId != null && cartItemId.length() >= 1) {
                    View segSpliter = item.findViewById(R.id.segment_spliter);
                    segSpliter.setVisibility(View.GONE);

                    final View itemView = item.findViewById(R.id.main_layout);
                    itemView.setVisibility(View.VISIBLE);

                    // Retry or delete button
                    final AppCompatButton btnRetryOrDelete = (AppCompatButton) item.findViewById(R.id.btn_retry_delete);
                    // The button is hidden first and shown again only by the retry-count logic,
                    // since a recycled row may still show a button from an earlier item.
                    btnRetryOrDelete.setVisibility(View.GONE);

                    TextView completeTextView = (TextView) itemView.findViewById(R.id.upload_list_item_completed);
                    if (uploadItem.isUploaded()) {// if uploaded, show completed status
                        itemView.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                        completeTextView.setText(R.string.str_upload_completed);
                        completeTextView.setVisibility(View.VISIBLE);
                    } else {

                        // Progress is treated as a fraction: 0.456 sets the bar to 45. Below 0.01,
                        // for example 0.005, the bar is hidden and the waiting text is shown.
                        float percent = uploadItem.uploadProgress;
                        if (percent < 0.01f) {
                            itemView.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                            completeTextView.setText(R.string.str_waiting_to_upload);
                            completeTextView.setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
                            completeTextView.setVisibility(View.GONE);
                            ((ProgressBar) itemView.findViewById(R.id.upload_list_item_progressbar))
                                    .setProgress((int) (percent * 100));
                        }

                        // The item rides on the button's tag, and the click handler reads it back
                        // from the view, so a click acts on the item bound at that moment.
                        btnRetryOrDelete.setTag(uploadItem);

                        // Button state depends on retryCount. A value of 2 with uploadInProgress set
                        // hides the button. A value of 2 alone shows Retry. Values above 2 show a
                        // red Delete. Values of 1 or less hide it. For example, retryCount 3 gives
                        // a red Delete button, and the click opens the delete dialog.
                        if (uploadItem.retryCount == 2 && uploadItem.uploadInProgress) {
                            // a retry has already been requested
                            btnRetryOrDelete.setVisibility(View.GONE);
                        } else if (uploadItem.retryCount > 1) {
                            btnRetryOrDelete.setVisibility(View.VISIBLE);
                            if (uploadItem.retryCount == 2) {
                                itemView.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                                completeTextView.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                completeTextView.setVisibility(View.VISIBLE);
                                btnRetryOrDelete.setEnabled(true);
                                // The default tint is set back because a recycled button may still
                                // carry the red Delete tint.
                                ViewCompat.setBackgroundTintList(btnRetryOrDelete, ContextCompat.getColorStateList(
                                        FBYUploadingProgressActivity.this, R.color.btn_default_holo_light_color));
                                btnRetryOrDelete.refreshDrawableState();
                                btnRetryOrDelete.setText(R.string.strRetry);
                            } else {
                                // otherwise the item can only be deleted.
                                completeTextView.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                completeTextView.setVisibility(View.VISIBLE);
                                // The button is not re-enabled here; it only gets the red tint and
                                // the Delete label.
                                ViewCompat.setBackgroundTintList(btnRetryOrDelete, ColorStateList.valueOf(Color.RED));
                                btnRetryOrDelete.setText(R.string.strDelete);
                            }
                            // A new listener is set on every bind, replacing the one left by the
                            // previous item on this recycled button.
                            btnRetryOrDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final CartItem tag = (CartItem) view.getTag();
                                    // Retry only sets the flag. On the next bind the retryCount ==
                                    // 2 and uploadInProgress branch hides the button.
                                    if (tag.retryCount == 2) {
                                        // Retry it
                                        tag.uploadInProgress = true;
                                    } else {
                                        // delete the failed upload item.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(FBYUploadingProgressActivity.this);
                                        // The dialog has only a positive button; dismissing it any
                                        // other way deletes nothing.
                                        builder.setTitle(R.string.DLG_TITLE_UPLOADDELETE);
                                        builder.setMessage(R.string.DLG_TXT_UPLOADDELETE);
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // With no photobook id, or no book for that id, the
                                                // dialog closes and nothing else happens.
                                                String photobookID = tag.getPhotobookId();
                                                if (!TextUtils.isEmpty(photobookID)) {
                                                    PhotoBook photoBook = PhotoBookManager
                                                            .getInstance().getBookById(photobookID);
                                                    if (photoBook != null) {
                                                        // stop the refresh timer
                                                        try {
                                                            // Polling is stopped first so the timer cannot also
                                                            // navigate to the cart while the design page opens.
                                                            refreshTimer.cancel();
                                                            if (refreshTimer != null) {
                                                                refreshTimer = null;
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        // The book is made current before the photo is
                                                        // removed from it.
                                                        PhotoBookManager.getInstance().setCurrentBook(photoBook);
                                                        // The photo leaves the book. The index of the first
                                                        // page it was on goes both to the design page and to
                                                        // the analytics label. For example, page 3 gives
                                                        // "Page 3 " followed by the cart item id.
                                                        int p = photoBook.removePhotoItem(tag);

                                                        AnalyticsTracker.sendEvent(FBYUploadingProgressActivity.this,
                                                                "PhotoUploadingDelete", photobookID,
                                                                "Page " + p + " " + tag.getItemId(), new Long(1));

                                                        Intent intent = new Intent();
                                                        intent.setClass(FBYUploadingProgressActivity.this,
                                                                WDDesignPhotoBookActivity.class);
                                                        intent.putExtra("INTENT_PARAM_PAGE_INDEX", p);
                                                        // CLEAR_TOP removes the activities above an existing
                                                        // design page in the task, including this one, and
                                                        // brings that page to the front.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        });
                                        AlertDialog dlg2 = builder.create();
                                        dlg2.show();
                                    }
                                    // The button hides at once after a click in both branches,
                                    // even if the delete dialog is later dismissed. The next bind,
                                    // at most one timer tick later, decides again whether it
                                    // shows.
                                    view.setVisibility(View.GONE);
                                }
                            });
                        } else {

                            btnRetryOrDelete.setVisibility(View.GONE);
                        }
                    }

                    // Loads the thumbnail, showing a spinner in place of the image while it loads.
                    ImageView thumbImageView = (ImageView) itemView.findViewById(R.id.upload_list_item_thumbnail);
                    if (thumbImageView != null) {
                        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // loading
                        final ProgressBar loadingBar = (ProgressBar) item.findViewById(R.id.loading);
                        // Local files and remote images get different thumbnail display options.
                        boolean isLocalImage = ImageSource.ImagePathType.ofUri(thumbUri) == ImageSource.ImagePathType.FILE;

                        ImageLoader.getInstance().a(thumbUri, thumbImageView,
                                PurpleRainApp.getThumbnailDisplayOptions(isLocalImage), new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String arg0, View arg1) {
                                        // While loading, the old bitmap is cleared and the image
                                        // hidden, so a recycled row does not briefly show another
                                        // item's picture.
                                        loadingBar.setVisibility(View.VISIBLE);
                                        ImageView imageView = (ImageView) arg1;
                                        imageView.setImageBitmap(null);
                                        imageView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                        // On failure the image view is shown again but stays
                                        // empty, because its bitmap was cleared when loading
                                        // started.
                                        loadingBar.setVisibility(View.GONE);
                                        arg1.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                        loadingBar.setVisibility(View.GONE);
                                        arg1.setVisibility(View.VISIBLE);
                                    }
                                });

                    }

                } else {
                    // divider row
                    View divider = item.findViewById(R.id.segment_spliter);
                    // The divider row shows only the splitter and hides both the item layout and
                    // the button, undoing any state a recycled item view left behind.
                    divider.setVisibility(View.VISIBLE);
                    item.findViewById(R.id.main_layout).setVisibility(View.GONE);
                    item.findViewById(R.id.btn_retry_delete).setVisibility(View.GONE);
                }
                return item;
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
                return null;
            }
        }
    }

    /**
     * Called through netReceiver's observable on connectivity changes. When the network is
     * available, it resets the upload state of every cart item not yet uploaded, then rebuilds the
     * list and refreshes the adapter. When offline, it only logs.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (NetworkUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                Iterator<CartItem> orderCollageCartItemsIterator = CartOrderManager.getInstance()
                        .getCartItems().iterator();
                while (orderCollageCartItemsIterator.hasNext()) {
                    CartItem orderCollageCartItemPeekNext = (CartItem) orderCollageCartItemsIterator.next();

                    // Uploaded items keep their state; only unfinished ones are reset, so they can
                    // start again once the network returns.
                    if (!orderCollageCartItemPeekNext.isUploaded()) {
                        orderCollageCartItemPeekNext.resetUploadState();
                    }

                }
                refreshUploadItems();
                uploadAdapter.notifyDataSetChanged();
            }
            // The notification is logged whether or not the network is available.
            LogUtils.d(TAG, "update: observable = " + observable + "  data = " + data);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppContext.CommonMenuCreation(menu, false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button is treated as Back; any other item goes to the shared menu handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            AppContext.CommangMenuOperation(this, this, 0, item);
        }

        // Returns true for every item, marking it handled.
        return true;
    }

}
