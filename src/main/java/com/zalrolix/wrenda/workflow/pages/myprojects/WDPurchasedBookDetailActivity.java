/*
 * Shows the detail screen for one past order, either a WDOrder with a purchased book or an FPOrder
 * with an item, built from the parcelables and flags passed in the launching intent. onCreate
 * copies the order's state into fields such as isAlbumReady, isPrintableReady, canEditShipping and
 * the chosen shipment. It then builds the address rows, the order action rows, the cover area and
 * the springboard links, in that order, because later steps read views and fields that earlier
 * ones set. Taps go through ActionClickListener and handleActionClick, which open another screen,
 * call the server (preview, reorder, invoice, gift message, order history) or show a dialog. One
 * ProgressDialog field and one Handler are shared by these flows; the Handler drives timed preview
 * retries and is cleared on back and on destroy.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.alnoro.wrenda.commonlibrary.view.address.AddressCellView;
import com.zalrolix.devicedata.ViewVisibilityKt;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.imageloader.core.BaseImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.NetworkAvailabilityChecker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FcMyOrderSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FpMyOrderSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.GiftMyOrderSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.InkMyOrderSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.PtMyOrderSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardUpdater;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in instance fields that onCreate fills once from the intent extras. Most
 * later methods read order without a null check and expect onCreate to have run
 * setupAddressButtons, which is where buttonContainer gets assigned.
 */
public class WDPurchasedBookDetailActivity extends FBYActivity implements PhotoBook.PageListListener {
    private static final String logTag = WDPurchasedBookDetailActivity.class.getSimpleName();
    /**
     * Starts at 500 but refreshCoverLayout sets it to 40% of the screen width before any cover is
     * drawn. Because the field is static, the most recently computed value is shared by every
     * instance of this screen.
     */
    private static int coverSize = 500;
    /**
     * Request code for the rename screen started from the options menu; onActivityResult checks it
     * before reading NewBookName back from the result.
     */
    public static int requestCodeRename = 100;
    /**
     * Filled from order.isActionHidden() in onCreate and checked by setupOrderButtons to decide
     * whether the cancel row is added.
     */
    private boolean canCancelOrder = false;
    /**
     * Filled from order.isEditable(); the edit shipping row is skipped unless this is true.
     */
    private boolean canEditShipping;
    /**
     * Set only for an FPOrder, from its albumId.
     */
    private String orderRef;
    private boolean isSubmitted = false; //  address changeable
    private boolean isPrintableReady = false; // book image ready
    private boolean isAlbumReady = false; // book ready
    /**
     * Optional item from the fp_item extra. When present, its attemptNumber takes priority in
     * getProductTypeId and its itemId is matched in getFpItemName.
     */
    private FPOrder.Item fpItem;
    /**
     * True when the order extra is an FPOrder. It switches the title to the order id, enlarges the
     * info texts, hides the cover and changes what the home button does.
     */
    private boolean isFPOrder = false;
    /**
     * False when the order's content is blocked or its photos were removed. In that case action 0
     * (preview) returns without doing anything and the edit shipping row is not built.
     */
    private boolean isReorderAllowed = false;
    private boolean isPendingBack = false;
    /**
     * Empty until the self-service menu loads for a WDOrder. The load callback replaces this list
     * and rebuilds the order rows, so these entries then appear above the fixed actions.
     */
    private List<SelfServiceMenuInfo> selfServiceMenus = new ArrayList<>();
    private AddressCellView addressCell;
    private Context activityContext;
    private WDOrder.PurchasedBook purchasedBook;
    private BaseOrder order;
    /**
     * Read with Bundle.getInt, which yields 0 when the key is missing. Used for the isReorderable
     * checks and to match FP items that have no itemId.
     */
    private int selectedProductTypeId;
    /**
     * One dialog shared by showProgress and startReorder. clearProgressDialog drops the instance
     * so the next caller builds a fresh one, while showNotificationDialog only dismisses it and
     * keeps it for reuse.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private FrameLayout previewLoadingContainer;
    private ImageView bookCoverImage;
    private LinearLayout bookInfoContainer;
    private TextView previewTextView;
    private Button previewButton;
    private LinearLayout bookCoverContainer;
    private FrameLayout bookCoverOnlineContainer;
    private LinearLayout addressButtonContainer;
    private LinearLayout buttonContainer;
    /**
     * Passed through unchanged to the self-service cancel options for a WDOrder.
     */
    private int cancelListCount;
    /**
     * Non-empty only after a rename result that changed the name. The home button checks it to
     * decide whether to return the new name with RESULT_OK.
     */
    private String newBookNameResult;
    private String bookName;
    /**
     * Hint text from the self-service entity info. It is shown under the send-to-friends row only
     * when it is not empty.
     */
    private String sendToFriendText;

    /**
     * Compared with "InProgress" ignoring case. That mode hides the preview button, renders the
     * cover from the local PhotoBook and makes onActivityResult ignore rename results.
     */
    private String bookMode;
    private boolean isReorderPending = false;
    /**
     * Set only when a preview retry fires. The next successful preview then broadcasts
     * REFRESH_ACTION so the purchased book list reloads.
     */
    private boolean shouldRefreshList;
    /**
     * Display order of the address rows. The -1 entry is not a string id; it stands for the
     * shipping address cell built in the else branch of setupAddressButtons.
     */
    private int[] addressActionTitles = {
            -1,
            R.string.TXT_TRACK_MY_ORDER,
            R.string.TXT_EDIT_SHIPPING
    };

    /**
     * Display order of the fixed action rows. Each id is also the action code switched on in
     * ActionClickListener, so a new entry needs a case there and, if it is conditional, a filter
     * in setupOrderButtons.
     */
    private int[] orderActionTitles = {
            R.string.TXT_PROBLEM_WITH_ORDER,
            R.string.TXT_ADD_GIFT_MESSAGE,
            R.string.TXT_VIEW_GIFT_MESSAGE,
            R.string.TXT_CANCEL_MY_ORDER,
            R.string.TXT_ORDER_DETAILS,
            R.string.TXT_SEND_TO_FREINDS,
            R.string.TXT_REORDER_THIS_PHOTO_BOOK_LEGAL,
            R.string.TXT_DOWNLOAD_INVOICE,
            R.string.TXT_EMAIL_INVOICE,

    };

    /**
     * Zero means the order date is unknown; getDaysSinceShipped then measures against today's date
     * instead.
     */
    private long orderDateMillis = 0;

    /**
     * Key into the account address book. It drives the address cell, the edit shipping picker and
     * the fallback gift recipient name.
     */
    private String shippingAddressId;

    /**
     * True while a preview request or a scheduled retry is outstanding; it is set back to false
     * when the request finishes or stops.
     */
    private boolean isLoadingPreview = false;
    /**
     * Created on the main thread, so its delayed preview retries run there. onBackPressed and
     * onDestroy remove every pending callback from it.
     */
    private Handler handler = new Handler();
    /**
     * The last visibility set by showPreviewProgress or hidePreviewProgress. refreshCoverLayout
     * applies it to the freshly inflated loading view after a rotation.
     */
    private int progressVisibility = View.GONE;

    /**
     * Written by each ActionClickListener both when it is built and when it is clicked. After
     * setupOrderButtons it holds the last row's code until a tap; startReorder reads it to pick
     * its progress text.
     */
    private int lastActionCode = -1;
    private int pendingActionCode = -1;

    private LinearLayout springBoardContainer;
    private ViewGroup phototileLinkContainer;
    private ViewGroup freeprintLinkContainer;
    private ViewGroup freeprintCardLinkContainer;
    private ViewGroup freeprintInkLinkContainer;
    private ViewGroup giftLinkContainer;
    private SpringBoardItemView ptSpringBoardItem;
    private SpringBoardItemView fpSpringBoardItem;
    private SpringBoardItemView fcSpringBoardItem;
    private SpringBoardItemView inkSpringBoardItem;
    private SpringBoardItemView giftSpringBoardItem;
    private BaseOrder.Ship.ShipState shipState;
    private BaseOrder.Ship shipInfo;
    private boolean canTrackShipment;
    private long shipDateMillis;
    // for tag
    private String shippingTag = "shipping_tag";
    /**
     * Tracking number taken from the first ship. When empty it hides the track row, and it is the
     * fallback when shipInfo has a single blank number.
     */
    private String trackingNumber;
    /**
     * Tag on the tracking row. Together with shippingTag on the address cell, it lets the
     * background pass in setupAddressButtons choose drawables by the kind of row.
     */
    private String trackTag = "track_tag";

    /**
     * Rebuilds the cover area on rotation or resize, because coverSize and the width of the info
     * column both depend on the current screen width.
     */
    public @Override
    void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshCoverLayout();
    }

    /**
     * Only registered from the tracking row, and only when shipInfo has more than one tracking
     * number. Each item id is the array index; for example, three numbers give ids 0 to 2, titled
     * as packages 1 to 3.
     */
    public @Override
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();
        menu.setHeaderTitle(R.string.TXT_TRACK_MY_ORDER);
        for (int i = 0; i < shipInfo.trackingNumbers.length; i++) {
            menu.add(Menu.NONE, i, Menu.NONE, String.format(AppStrings.getString(R.string.TXT_TRACK_PACKAGE), i + 1));
        }
    }

    /**
     * Turns the item id back into an index into shipInfo.trackingNumbers. A blank number falls
     * through to the default handling and opens nothing.
     */
    public @Override
    boolean onContextItemSelected(MenuItem item) {
        String id = this.shipInfo.trackingNumbers[item.getItemId()];
        if (!TextUtils.isEmpty(id)) {
            SelfServiceDialogs.getInstance().openTrackingPage(this, id, order.getOrderId());
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. order must be read from the extras before any row is built, and
     * setupAddressButtons assigns buttonContainer, which refreshCoverLayout resizes through
     * applyCoverWidth. The self-service menu load later rebuilds the order rows asynchronously.
     */
    public @Override void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_book_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().b(true);
        }
        bookCoverContainer = (LinearLayout) this.findViewById(R.id.bookcover);
        activityContext = this;
        Bundle bookInfo = getIntent().getExtras();
        if (bookInfo != null) {
            if (bookInfo.containsKey("order")) {
                order = bookInfo.getParcelable("order");
                // Drives the order-id title, the larger text sizes and the hidden cover further
                // down.
                if (order != null && order instanceof FPOrder) {
                    isFPOrder = true;
                }
            }
            this.selectedProductTypeId = bookInfo.getInt("selected_product_type_id");
            if (bookInfo.containsKey("book")) {
                purchasedBook = bookInfo.getParcelable("book");
            }
            if (bookInfo.containsKey("fp_item")) {
                fpItem = bookInfo.getParcelable("fp_item");
            }
            if (bookInfo.containsKey("BookMode")) {
                bookMode = bookInfo.getString("BookMode");
            }
            // For an FPOrder, the order date string is used as the displayed name instead of any
            // BookName extra.
            if (isFPOrder)
            {
                bookName = order.getDateOrdered();
            }
            else if (bookInfo.containsKey("BookName")) {
                bookName = bookInfo.getString("BookName");
            }
            // isSubmitted mirrors the order's address-changeable flag. A tap on edit shipping
            // opens the address picker when it is true and the feedback screen when it is false.
            isSubmitted = order.getAddressChangeable();
            if (bookInfo.containsKey("cancelListCount")) {
                cancelListCount = bookInfo.getInt("cancelListCount");
            }
            this.canEditShipping = order.isEditable();
            this.canCancelOrder = order.isActionHidden();

            // Blocked content or removed photos clear this flag, which stops the preview action
            // and hides the edit shipping row.
            isReorderAllowed = !(order.getContentBlocked() || order.getPhotosRemoved());
            isPrintableReady = order.getPrintableReady();
            isAlbumReady = order.getAlbumReady();

            // shipInfo is the ship whose attempt string equals the product type id; for example,
            // id 2 matches attempt "2". When nothing matches, including the case where the id is
            // -1 and no ship has that attempt, the first ship is used.
            if (order.getShips() != null && order.getShips().length > 0) {
                int productTypeId = getProductTypeId();
                for (BaseOrder.Ship ship : order.getShips()) {
                    if (String.valueOf(productTypeId).equals(ship.attempt)) {
                        shipInfo = ship;
                        break;
                    }
                }
                if (shipInfo == null) {
                    shipInfo = order.getShips()[0];
                }
                // Shipped state, delivery time, tracking number and ship state are always read
                // from the first ship, whichever ship the match above chose for shipInfo.
                canTrackShipment = order.getShips()[0].shipped;
                shipDateMillis = order.getShips()[0].deliveredTimestamp;
                trackingNumber = order.getShips()[0].trackingNo;
                shipState = order.getShips()[0].shipState;
            }
            orderDateMillis = order.getTimestamp();
            shippingAddressId = order.getAddressId();
            if (order instanceof FPOrder) {
                orderRef = ((FPOrder) order).albumId;
            }
        }

        // An FPOrder shows the order id as its title, sets the name, pages and shipping labels to
        // 18sp and indents the info block by 25dp. Other orders get the My Books title.
        if (isFPOrder) {
            setTitle(order.getOrderId());
            TextView bookName = (TextView) this.findViewById(R.id.bookinfo_name);
            TextView bookPages = (TextView) this.findViewById(R.id.bookinfo_pages);
            TextView shippingTime = (TextView) this.findViewById(R.id.tv_shipping_time_lbl);
            TextView arriveTime = (TextView) this.findViewById(R.id.tv_arrive_time_lbl);
            float textSize = 18.0f;
            if (bookName != null) {
                bookName.setTextSize(textSize);
            }
            if (bookPages != null) {
                bookPages.setTextSize(textSize);
            }
            if (shippingTime != null) {
                shippingTime.setTextSize(textSize);
            }
            if (arriveTime != null) {
                arriveTime.setTextSize(textSize);
            }
            LinearLayout params = (LinearLayout) this.findViewById(R.id.bookinfo);
            LinearLayout.LayoutParams myParams = (LinearLayout.LayoutParams) params.getLayoutParams();
            myParams.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25);
            params.setLayoutParams(myParams);

        } else {
            setTitle(R.string.TXT_MY_BOOKS);
        }
        // Has to run before refreshCoverLayout, because it ends by assigning buttonContainer and
        // building the order rows that applyCoverWidth later resizes.
        setupAddressButtons();

        bookInfoContainer = this.findViewById(R.id.bookinfo);

        previewTextView = this.findViewById(R.id.tv_preview);

        previewButton = (Button) this.findViewById(R.id.btn_preview);
        // InProgress mode hides the preview button. Both the button and the preview text send
        // action 0 through the same handleActionClick path.
        if (bookMode.compareToIgnoreCase("InProgress") == 0) {
            previewButton.setVisibility(View.GONE);
        }
        previewButton.setOnClickListener(new OnClickListener() {
            public @Override void onClick(View view) {
                handleActionClick(0);
            }
        });
        previewTextView.setOnClickListener(new OnClickListener() {
            public @Override void onClick(View v) {
                handleActionClick(0);
            }
        });

        TextView shippingTime = (TextView) this.findViewById(R.id.tv_shipping_time_lbl);
        TextView arriveTime = (TextView) this.findViewById(R.id.tv_arrive_time_lbl);
        // The shipping and arrival labels take the title and subtitle of the order's ship status
        // for this screen's product type id.
        BaseOrder.ShipStatus shipStatus = order.getShipStatus(getProductTypeId());
        shippingTime.setText(shipStatus.title);
        arriveTime.setText(shipStatus.subtitle);

        this.bookCoverOnlineContainer = this.findViewById(R.id.bookcoveronline);
        // Builds the cover area once the info labels exist, then fills the springboard links.
        refreshCoverLayout();
        setupSpringBoard();

        // Only a WDOrder loads self-service menus. When the callback arrives it stores the menus
        // and the send-to-friend hint, then rebuilds the order rows so both appear.
        if (this.order instanceof WDOrder) {
            SelfServiceDialogs.getInstance().loadSelfServiceMenu(this, this.order.getOrderId(),
                    purchasedBook.getId(), new SelfServiceDialogs.MenuLoadListener() {
                        @Override public void onMenuLoaded(List<SelfServiceMenuInfo> menuInfoList, JSONObject entity_info) {
                            WDPurchasedBookDetailActivity.this.selfServiceMenus = menuInfoList;
                            sendToFriendText = entity_info.optString("send_to_friend_text");
                            setupOrderButtons(orderActionTitles);
                        }
                    });
        }
    }

    /**
     * Uses the FP item's attemptNumber first, then the purchased book's attempt, and returns -1
     * when neither object is present.
     */
    private int getProductTypeId() {
        int productTypeId = -1;
        if (fpItem != null) {
            productTypeId = fpItem.attemptNumber;
        } else if (purchasedBook != null) {
            productTypeId = purchasedBook.getAttempt();
        }
        return productTypeId;
    }

    /**
     * Builds the shipping section from addressActionTitles, skipping any row whose condition
     * fails. It then gives the rows backgrounds by position and finally builds the order action
     * rows.
     */
    private void setupAddressButtons() {
        LayoutInflater inflater = LayoutInflater.from(this);

        addressButtonContainer = (LinearLayout) findViewById(R.id.container_address_btns);
        for (int i = 0; i < addressActionTitles.length; i++) {
            if (addressActionTitles[i] == R.string.TXT_TRACK_MY_ORDER) {
                // The track row needs a tracking number and a ship state other than
                // shipped_dormant.
                if (TextUtils.isEmpty(trackingNumber) || shipState == BaseOrder.Ship.ShipState.shipped_dormant) {
                    continue;
                }
            }
            if (addressActionTitles[i] == R.string.TXT_EDIT_SHIPPING) {
                if (!canEditShipping) {
                    continue;
                }
            }

            if (addressActionTitles[i] == R.string.TXT_TRACK_MY_ORDER || addressActionTitles[i] == R.string.TXT_EDIT_SHIPPING) {
                if (addressActionTitles[i] == R.string.TXT_EDIT_SHIPPING) {
                    // Besides canEditShipping, the edit shipping row also needs reorder to be
                    // allowed and the order's photos to still be present.
                    if (!isReorderAllowed || !canEditShipping || order.getPhotosRemoved()) {
                        continue;
                    }
                }
                LinearLayout container = (LinearLayout) inflater.inflate(R.layout.contact_us_item, addressButtonContainer, false);
                if (null != container.findViewById(R.id.contactUsQuestionIcon)) {
                    container.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView actionTitle = (TextView) container.findViewById(R.id.contactUsQuestionText);
                actionTitle.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionTitle.getLayoutParams();
                params.leftMargin = DisplayUtils.dipToPixels(this, 15);
                ImageView actionArrow = (ImageView) container.findViewById(R.id.contactUsQuestionArrow);
                // The track row is drawn with white bold text and a white arrow, and is tagged so
                // the background pass can give it the green bottom drawable.
                if (addressActionTitles[ i ] == R.string.TXT_TRACK_MY_ORDER) {
                    actionTitle.setTextColor(getResources().getColor(R.color.clrWhite));
                    actionTitle.setTypeface(null, Typeface.BOLD);
                    Drawable arrow = getResources().getDrawable(R.drawable.arrow_right_tint);
                    DrawableCompat.setTint(arrow, Color.WHITE);
                    actionArrow.setImageDrawable(arrow);
                    container.setTag(trackTag);
                } else {
                    Drawable arrow = getResources().getDrawable(R.drawable.arrow_right);
                    DrawableCompat.setTint(arrow, Color.parseColor("#989898"));
                    actionArrow.setImageDrawable(arrow);
                }
                // Captures the index so the listener reads the row's title at click time.
                final int position = i;
                container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (addressActionTitles[position] == R.string.TXT_TRACK_MY_ORDER) {
                            // With one tracking number, opens the tracking page directly, using
                            // trackingNumber when that entry is blank. With several, it shows the
                            // package context menu. A null array does nothing.
                            String[] trackNumbers = shipInfo.trackingNumbers;
                            if (trackNumbers != null) {
                                if (trackNumbers.length == 1) {
                                    String number = trackNumbers[0];
                                    if (TextUtils.isEmpty(number)) {
                                        number = trackingNumber;
                                    }

                                    SelfServiceDialogs.getInstance().openTrackingPage(
                                            WDPurchasedBookDetailActivity.this, number, order.getOrderId());
                                } else if (trackNumbers.length > 1) {
                                    registerForContextMenu(container);
                                    container.showContextMenu();
                                }
                            }
                         } else {
                            if (!isSubmitted) {
                                // address can not be edited, show contact us feedback
                                SelfServiceDialogs.getInstance().startFeedback(WDPurchasedBookDetailActivity.this, true);
                            } else {
                                // enter self-service shipping address
                                SelfServiceDialogs.getInstance().selectShippingAddress(WDPurchasedBookDetailActivity.this,
                                        order.getOrderId(), shippingAddressId);
                            }
                        }
                    }
                });
                actionTitle.setText(addressActionTitles[i]);
                addressButtonContainer.addView(container);
            } else {
                // shipping address cell
                LinearLayout addressItem = (LinearLayout) inflater.inflate(R.layout.change_shipping_address_item, addressButtonContainer, false);
                addressItem.setTag(shippingTag);
                if (null != addressItem.findViewById(R.id.contactUsQuestionIcon)) {
                    addressItem.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView addressTitle = (TextView) addressItem.findViewById(R.id.contactUsQuestionText);
                addressTitle.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
                addressCell = (AddressCellView) addressItem.findViewById(R.id.address_cell);
                // Binds the saved address. loadShippingAddress hides the cell when the bind fails
                // and leaves it untouched when the address is not found.
                loadShippingAddress(shippingAddressId);
                LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) addressTitle.getLayoutParams();
                titleParams.leftMargin = DisplayUtils.dipToPixels(this, 15);
                titleParams.topMargin = DisplayUtils.dipToPixels(this, 10);
                addressTitle.setLayoutParams(titleParams);
                LinearLayout.LayoutParams cellParams = (LinearLayout.LayoutParams) addressCell.getLayoutParams();
                cellParams.leftMargin = DisplayUtils.dipToPixels(this, 4);
                cellParams.bottomMargin = DisplayUtils.dipToPixels(this, 10);
                cellParams.topMargin = DisplayUtils.dipToPixels(this, 10);
                addressCell.setLayoutParams(cellParams);
                addressItem.findViewById(R.id.contactUsQuestionArrow).setVisibility(View.GONE);
                addressTitle.setVisibility(View.GONE);
                addressButtonContainer.addView(addressItem);
            }
        }
        // Backgrounds by row count: none hides the section and one gets a single rounded drawable.
        // With more, the first gets a gray top and the last a bottom drawable, green when the last
        // row is the track row.
        if (addressButtonContainer.getChildCount() == 0) {
            addressButtonContainer.setVisibility(View.GONE);
        } else if (addressButtonContainer.getChildCount() == 1) {
            addressButtonContainer.setBackgroundResource(0);
            addressButtonContainer.getChildAt(0).setBackgroundResource(R.drawable.order_detail_holo_light);
        } else {
            for (int i = 0; i < addressButtonContainer.getChildCount(); i++) {
                if (i == 0) {
                    addressButtonContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else if (i == addressButtonContainer.getChildCount() - 1) {
                    try {
                        if (trackTag.equals(addressButtonContainer.getChildAt(i).getTag())) {
                            addressButtonContainer.getChildAt(addressButtonContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_green_bottom);
                        } else {
                            addressButtonContainer.getChildAt(addressButtonContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The address cell overrides its position drawable: as the first of several rows
                // it gets btn_order_detail_holo_light, and as the last it gets the gray bottom.
                // For example, rows [address, track] give the address that drawable and the track
                // row the green bottom.
                Object tag = addressButtonContainer.getChildAt(i).getTag();
                if (tag != null) {
                    if (tag.toString().equals(shippingTag)) {
                        try {
                            if (i == 0 && addressButtonContainer.getChildCount() != 1) {
                                addressButtonContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light);
                            } else if (i == addressButtonContainer.getChildCount() - 1) {
                                addressButtonContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // buttonContainer is assigned here, so setupOrderButtons and applyCoverWidth can only work
        // after this line has run.
        buttonContainer = (LinearLayout) findViewById(R.id.container_btns);
        setupOrderButtons(orderActionTitles);
    }

    /**
     * Clears and refills buttonContainer, so calling it again after the self-service menu loads
     * replaces the rows instead of duplicating them. Self-service rows are added first, then each
     * fixed action that passes its filter.
     */
    private void setupOrderButtons(int[] orderActionTitles) {
        buttonContainer.removeAllViews();
        addSelfServiceItems();
        // This is -1 when no delivery time is known, and that value hides the problem row below.
        long delayInDays = getDaysSinceShipped();

        for (int i = 0; i < orderActionTitles.length; i++) {
            if (orderActionTitles[i] == R.string.TXT_TRACK_MY_ORDER && (!canTrackShipment || TextUtils.isEmpty(trackingNumber))) {
                continue;
            }

            // The problem row shows only for a shipped order with a day gap from 0 to 60. For
            // example, a gap of 61 days, or an unknown delivery (-1), hides it.
            if (orderActionTitles[i] == R.string.TXT_PROBLEM_WITH_ORDER && (delayInDays < 0 || delayInDays > 60 || !canTrackShipment)) {
                continue;
            }

            if (orderActionTitles[i] == R.string.TXT_CANCEL_MY_ORDER && !canCancelOrder) {
                continue;
            }

            // Send to friends and reorder both require the order to be reorderable for the
            // selected product type id.
            if (orderActionTitles[i] == R.string.TXT_SEND_TO_FREINDS && !order.isReorderable(selectedProductTypeId)) {
                continue;
            }

            if (orderActionTitles[i] == R.string.TXT_REORDER_THIS_PHOTO_BOOK_LEGAL && !order.isReorderable(selectedProductTypeId)) {
                continue;
            }

            // Both invoice rows appear only when order.isActionHidden() returns true, which is the
            // same flag that enables the cancel row.
            if (orderActionTitles[i] == R.string.TXT_DOWNLOAD_INVOICE && !order.isActionHidden()) {
                continue;
            }

            if (orderActionTitles[i] == R.string.TXT_EMAIL_INVOICE && !order.isActionHidden()) {
                continue;
            }

            // Add gift message appears only when the order reports a warning; view gift message
            // appears only when the order has notes.
            if (orderActionTitles[i] == R.string.TXT_ADD_GIFT_MESSAGE && !order.getHasWarning()) {
                continue;
            }
            if (orderActionTitles[i] == R.string.TXT_VIEW_GIFT_MESSAGE && TextUtils.isEmpty(order.getNotes())) {
                continue;
            }

            RelativeLayout detailItemView = (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.order_detail_item, buttonContainer, false);
            if (null != detailItemView.findViewById(R.id.contactUsQuestionIcon)) {
                detailItemView.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
            }
            TextView title = (TextView) detailItemView.findViewById(R.id.contactUsQuestionText);
            TextView sendToFriendTips = (TextView)detailItemView.findViewById(R.id.tvFriendTips);
            sendToFriendTips.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
            // The title id doubles as the action code. Constructing the listener also writes
            // lastActionCode.
            ActionClickListener clickListener = new ActionClickListener(orderActionTitles[i]);
            detailItemView.setOnClickListener(clickListener);
            if (orderActionTitles[i] == R.string.TXT_SEND_TO_FREINDS) {
                if (!TextUtils.isEmpty(sendToFriendText)) {
                    sendToFriendTips.setVisibility(View.VISIBLE);
                    sendToFriendTips.setText(sendToFriendText);
                }
            }

            // Sends a reorder_view event with the order id and the MyOrders source for each row
            // this loop adds.
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("ref_order_id", order.getOrderId());

            eventData.put("order_from", PhotoBook.ReorderSource.MyOrders.value);
            WrendaApiClient.getsInstance().trackMarketEvent("reorder_view", eventData, null);

            title.setText(orderActionTitles[i]);
            if (isFPOrder && orderActionTitles[i] == R.string.TXT_MYORDER_LATE) {
                if (shipInfo.getShipState() != BaseOrder.Ship.ShipState.shipped_very_late) {
                    title.setText(AppStrings.getString(R.string.CONTACT_US_ORDER_LATE));
                }
            }
            // Existing notes, reference or summary change the title to Update. The click code
            // stays TXT_ADD_GIFT_MESSAGE, because the listener was built from the array entry.
            if (orderActionTitles[i] == R.string.TXT_ADD_GIFT_MESSAGE) {
                if (!TextUtils.isEmpty(order.getNotes()) || !TextUtils.isEmpty(order.getReference()) || !TextUtils.isEmpty(order.getSummary())) {
                    title.setText(R.string.TXT_UPDATE_GIFT_MESSAGE);
                }
            }
            buttonContainer.addView(detailItemView);
        }

        // Uses the same top and bottom scheme as the address rows, with a rounded rectangle for a
        // single row. Zero rows leave the container empty.
        if (buttonContainer.getChildCount() == 1) {
            buttonContainer.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        } else {
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                if (i == 0) {
                    buttonContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else {
                    if (i == buttonContainer.getChildCount() - 1) {
                        buttonContainer.getChildAt(buttonContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                    }
                }
            }
        }
    }

    /**
     * Adds one row per loaded menu. A tap builds a SelfEditParam from this book, all books of the
     * order, the order id and the album-ready flag, then opens the self-service edit screen. The
     * WDOrder cast holds because menus are loaded only for a WDOrder.
     */
    private void addSelfServiceItems() {
        for (int i = 0; i < selfServiceMenus.size(); i++) {
            final SelfServiceMenuInfo menuInfo = selfServiceMenus.get(i);
            LinearLayout detailItemView = (LinearLayout) LayoutInflater.from(activityContext)
                    .inflate(R.layout.contact_us_item, buttonContainer, false);
            if (null != detailItemView.findViewById(R.id.contactUsQuestionIcon)) {
                detailItemView.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
            }
            TextView title = (TextView) detailItemView.findViewById(R.id.contactUsQuestionText);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
            detailItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelfEditParam param = new SelfEditParam(menuInfo, purchasedBook, ((WDOrder) order).getBooks(), order.getOrderId(), null,
                            isAlbumReady, true);
                    param.setAlbumReady(isAlbumReady);
                    SelfServiceCart.INSTANCE.openEditScreen(WDPurchasedBookDetailActivity.this, param);
                }
            });
            title.setText(menuInfo.getOption_title());
            buttonContainer.addView(detailItemView);
        }
    }

    /**
     * Looks the id up in the account address book. A missing address or a null cell changes
     * nothing, a failed bind hides the cell, and any exception is only printed.
     */
    private void loadShippingAddress(String id) {
        try {
            ShippingAddress address = AccountManager.getAddressBook().getAddressById(id);
            if (addressCell != null && address != null) {
                addressCell.setCellMode(AddressCellView.CellMode.CELL_SELFSERVICE);

                if (!addressCell.bindAddress(address)) {
                    addressCell.setVisibility(View.GONE);
                } else {
                    addressCell.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole-day gap between the delivered timestamp and the order date cut to its
     * calendar day, using today when orderDateMillis is 0. Returns -1 when no delivery time is set
     * or parsing fails.
     */
    private long getDaysSinceShipped() {
        if (shipDateMillis == 0) {
            return -1;
        }

        // Formatting and then parsing with a day-only English pattern drops the time of day in the
        // default time zone. For example, an order placed at 18:00 becomes midnight of that date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        try {
            Date shippedDate = new Date(shipDateMillis);
            String orderDateStr = sdf.format(new Date());

            if (orderDateMillis != 0) {
                orderDateStr = sdf.format(new Date(orderDateMillis));
            }
            Date orderDate = sdf.parse(orderDateStr);
            // Taking the absolute value makes the order of the two dates irrelevant, and integer
            // division truncates; for example, 3 days and 20 hours gives 3.
            long diff = Math.abs(shippedDate.getTime() - orderDate.getTime()) / 1000 / 60 / 60 / 24;
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Shows the progress dialog and requests the invoice in pdf format. A response with
     * invoice_link starts the download, which then hands the file to the email share.
     */
    private void requestInvoicePdf() {
        showProgress(null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));

        FPApiStores apis = RetrofitClient.getService(FPApiStores.class);

        RetrofitClient.request(
                apis.getInvoice(order.getOrderId(), "pdf"),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        handleInvoiceResponse(result);
                    }

                    public void handleInvoiceResponse(JSONObject result) {
                        try {
                            if (result.has("invoice_link")) {
                                String pdfUrl = result.getString("invoice_link");
                                downloadPdfInvoice(pdfUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
    }

    /**
     * Same request as requestInvoicePdf but in jpg format; the linked image is downloaded and
     * saved to the gallery.
     */
    private void requestInvoiceJpg() {
        showProgress(null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));

        FPApiStores apis = RetrofitClient.getService(FPApiStores.class);

        RetrofitClient.request(
                apis.getInvoice(order.getOrderId(), "jpg"),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        handleInvoiceResponse(result);
                    }

                    public void handleInvoiceResponse(JSONObject result) {
                        try {
                            if (result.has("invoice_link")) {
                                String jpgUrl = result.getString("invoice_link");
                                downloadAndSaveJpg(jpgUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
    }

    /**
     * With gift_message_link in the response, opens ViewGiftMessageActivity with the order id and
     * the link. Otherwise it shows the server's message in an OK dialog that cannot be cancelled,
     * unless the screen is finishing. onFinish dismisses the progress dialog.
     */
    private void requestGiftMessage() {
        showProgress(null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));

        FPApiStores apis = RetrofitClient.getService(FPApiStores.class);

        RetrofitClient.request(
                apis.getGiftMessage(order.getOrderId()),
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        handleGiftMessageResponse(result);
                    }

                    public void handleGiftMessageResponse(JSONObject result) {
                        try {
                            if (result.has("gift_message_link")) {
                                String giftMessageMsg = result.getString("gift_message_link");

                                Intent intent = new Intent(WDPurchasedBookDetailActivity.this, ViewGiftMessageActivity.class);
                                intent.putExtra("orderId", order.getOrderId());
                                intent.putExtra("link", giftMessageMsg);
                                startActivity(intent);
                            } else {
                                // show server error message
                                if (WDPurchasedBookDetailActivity.this == null || WDPurchasedBookDetailActivity.this.isFinishing()) {
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(WDPurchasedBookDetailActivity.this);
                                builder.setMessage(result.optString("message"))
                                        .setPositiveButton(R.string.TXT_OK, (di, which) -> dismissDialog(di, which))
                                        .setCancelable(false);
                                // Create the AlertDialog
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void dismissDialog(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {
                        showNotificationDialog();

                    }
                }
        );
    }

    /**
     * Downloads the file at url and writes it on a new thread under the order-id file name. If the
     * file is then found, it is added to the gallery.
     */
    private void downloadAndSaveJpg(final String url) {
        ApiStores apis = RetrofitClient.getService(ApiStores.class);
        RetrofitClient.request(apis.downloadFileWithDynamicUrlSync(url),
                new ApiCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody result) {
                        saveJpgResponse(result);
                    }

                    public void saveJpgResponse(ResponseBody body) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                String filename = buildInvoiceFileName("jpg");
                                FileUtils.writeResponseBodyToDisk(url, body, filename);
                                File file = FileUtils.getFileByName(filename);
                                if (file != null) {
                                    saveImageToGallery(filename, file);
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
    }

    /**
     * Inserts the image into MediaStore and broadcasts a media scan for the file. It is called
     * from the download thread, so the toast is posted to the UI thread; errors are only printed.
     */
    private void saveImageToGallery(String title, File imageFile) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), title, null);

            Uri fileUri = Uri.fromFile(imageFile);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            this.sendBroadcast(mediaScanIntent);

            runOnUiThread(() -> showSavedToAlbumToast());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog before showing the saved toast.
     */
    private void showSavedToAlbumToast() {
        showNotificationDialog();
        Toast.makeText(this, AppStrings.getString(R.string.SAVED_TO_ALBUM), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same download flow as downloadAndSaveJpg, except that the saved pdf is passed to
     * shareInvoiceFile.
     */
    private void downloadPdfInvoice(final String url) {
        ApiStores apis = RetrofitClient.getService(ApiStores.class);
        RetrofitClient.request(apis.downloadFileWithDynamicUrlSync(url),
                new ApiCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody result) {
                        savePdfResponse(result);
                    }

                    public void savePdfResponse(ResponseBody body) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                String filename = buildInvoiceFileName("pdf");

                                FileUtils.writeResponseBodyToDisk(url, body, filename);
                                File file = FileUtils.getFileByName(filename);

                                if (file != null) {
                                    shareInvoiceFile(file);
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {

                    }
                }
        );
    }

    /**
     * For example, order id A12 with "pdf" gives A12.pdf. The same name is used to write the file
     * and then to find it.
     */
    private String buildInvoiceFileName(String extension) {
        return order.getOrderId() + "." + extension;
    }

    /**
     * Exposes the file through the app's FileProvider authority and starts a send intent with the
     * invoice subject and the file attached as a stream.
     */
    private void shareInvoiceFile(File imageFile) {
        showNotificationDialog();

        Uri imageUri = FileProvider.getUriForFile(this, "com.zalrolix.wrendafr.photoBookProvider", imageFile);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");
        email.putExtra(Intent.EXTRA_SUBJECT, AppStrings.getString(R.string.INVOICE) + " - " + order.getOrderId());
        email.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(email);
    }

    /**
     * Request code 1 comes from download invoice and fetches the jpg; code 2 comes from email
     * invoice and fetches the pdf. If any permission is denied, nothing happens.
     */
    public @Override void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionManager.getInstance().allGranted(grantResults)) {
            if (requestCode == 1) {
                requestInvoiceJpg();
            } else if (requestCode == 2) {
                requestInvoicePdf();
            }
        }
    }

    /**
     * Click handler for the fixed action rows, keyed by the string id of the row's title.
     */
    public class ActionClickListener implements OnClickListener {
        private int actionCode = -1;

        public ActionClickListener(int actCode) {
            actionCode = actCode;
            lastActionCode = actCode;
        }

        @Override public void onClick(View view) {
            Logger.d(logTag, "onClick: " + actionCode);
            lastActionCode = this.actionCode;

            switch (this.actionCode) {
                // A WDOrder uses the self-service cancel options. For an FPOrder, a reprinted
                // order gets the mixed dialog. A designated product depends on its state:
                // auto_sending confirms, printing confirms only with a designated vendor, shipped
                // cannot cancel, anything else opens feedback. Other orders get the mixed dialog
                // only in auto_sending or printing.
                case R.string.TXT_CANCEL_MY_ORDER:
                    if (WDPurchasedBookDetailActivity.this.order instanceof WDOrder) {
                        SelfServiceDialogs.getInstance().showCancelOrderOptions(WDPurchasedBookDetailActivity.this, selfServiceMenus, isAlbumReady,
                                purchasedBook, order.getOrderId(), ((WDOrder) order).getBooks(), cancelListCount, canTrackShipment, order.getCancellable());
                    } else {
                        FPOrder fpOrder = (FPOrder) order;
                        if (fpOrder.reprinted) {
                            SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(WDPurchasedBookDetailActivity.this, fpOrder);
                        } else {
                            if (fpOrder.designatedProduct) {
                                switch (order.orderState) {
                                    case auto_sending:
                                        SelfServiceDialogs.getInstance().showCancelOrderConfirm(WDPurchasedBookDetailActivity.this, fpOrder.getOrderId());
                                        break;
                                    case printing:
                                        if (fpOrder.designatedVendor) {
                                            SelfServiceDialogs.getInstance().showCancelOrderConfirm(WDPurchasedBookDetailActivity.this, fpOrder.getOrderId());
                                        } else {
                                            SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(WDPurchasedBookDetailActivity.this, fpOrder);
                                        }
                                        break;
                                    case shipped:
                                        SelfServiceDialogs.getInstance().showCannotCancelDialog(WDPurchasedBookDetailActivity.this, fpOrder.getOrderId());
                                        break;
                                    default:
                                        SelfServiceDialogs.getInstance().startFeedback(WDPurchasedBookDetailActivity.this, true);
                                        break;
                                }
                            } else {
                                if (fpOrder.orderState == BaseOrder.OrderState.auto_sending || fpOrder.orderState == BaseOrder.OrderState.printing) {
                                    SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(WDPurchasedBookDetailActivity.this, fpOrder);
                                } else {
                                    SelfServiceDialogs.getInstance().showCannotCancelDialog(WDPurchasedBookDetailActivity.this, fpOrder.getOrderId());
                                }
                            }
                        }
                    }
                    break;
                case R.string.TXT_ORDER_DETAILS:
                    // Opens the order summary with the track button hidden and clears the projects
                    // tab switch flag.
                    Intent intent = new Intent(WDPurchasedBookDetailActivity.this, OrderSummaryActivity.class);
                    intent.putExtra("orderId", order.getOrderId());
                    intent.putExtra("bookName", bookName);
                    intent.putExtra("isCancelledOrder", order.isCanceled());
                    intent.putExtra("HIDE_TRACK_BTN", true);
                    WDPurchasedBookDetailActivity.this.startActivity(intent);
                    WDProjectsFragment.pendingTabSwitch = false;
                    break;

                case R.string.TXT_PROBLEM_WITH_ORDER: {
                    Intent intentClick = new Intent(WDPurchasedBookDetailActivity.this, FeedbackQuestionActivity.class);
                    // The live chat setting changes both the target screen and the entry
                    // animation; the extras are the same in both cases.
                    if (DeveloperPreference.liveChatEnabled) {
                        intentClick.setClass(WDPurchasedBookDetailActivity.this, FeedbackInitScreenActivity.class);
                    }
                    intentClick.putExtra("title",
                            AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                    intentClick.putExtra("priority", "High");
                    intentClick.putExtra("subject",
                            AppStrings.getString(R.string.TXT_ORDER_CHANGE));
                    intentClick.putExtra("type", "Other");
                    intentClick.putExtra("orderId", order.getOrderId());
                    intentClick.addCategory(Intent.CATEGORY_DEFAULT);
                    WDPurchasedBookDetailActivity.this.startActivity(intentClick);
                    if (DeveloperPreference.liveChatEnabled) {
                        WDPurchasedBookDetailActivity.this.overridePendingTransition(R.anim.slide_in_down,
                                R.anim.no_animation);
                    } else {
                        WDPurchasedBookDetailActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    break;
                }
                case R.string.TXT_ADD_GIFT_MESSAGE:
                case R.string.TXT_UPDATE_GIFT_MESSAGE:
                    Intent messageIntent = new Intent(WDPurchasedBookDetailActivity.this, EditGiftMessageActivity.class);
                    messageIntent.putExtra("orderId", order.getOrderId());
                    // When the order has no reference, the recipient defaults to the shipping
                    // address name; when it has no summary, the signature defaults to the account
                    // name. The item count is passed as giftMessageMaxLimit.
                    String giftTitle = order.getReference();
                    if (TextUtils.isEmpty(giftTitle)) {
                        ShippingAddress address = AccountManager.getAddressBook().getAddressById(shippingAddressId);
                        if (address != null) {
                            giftTitle = address.getFirstName() + " " + address.getLastName();
                        }
                    }
                    messageIntent.putExtra("giftName", giftTitle);
                    messageIntent.putExtra("giftMessage", order.getNotes());
                    String giftSignature = order.getSummary();
                    if (TextUtils.isEmpty(giftSignature)) {
                        giftSignature = AccountManager.getAccountFirstName() + " " + AccountManager.getAccountLastName();
                    }
                    messageIntent.putExtra("giftFrom", giftSignature);
                    messageIntent.putExtra("giftMessageMaxLimit", order.getItemCount());
                    WDPurchasedBookDetailActivity.this.startActivity(messageIntent);
                    break;
                case R.string.TXT_VIEW_GIFT_MESSAGE:
                    requestGiftMessage();
                    break;
                case R.string.TXT_SEND_TO_FREINDS:
                    // Sends reorder_click and a tracker tap event, then runs the reorder flow as
                    // action 2 so the new book is marked send-to-friend.
                    HashMap<String, Object> order2 = new HashMap<>();
                    order2.put("ref_order_id", order.getOrderId());
                    order2.put("order_from", PhotoBook.ReorderSource.MyOrders.value);
                    WrendaApiClient.getsInstance().trackMarketEvent("reorder_click", order2, null);
                    AmplitudeTracker.myOrdersSendToFriendAndFamilyTapped();
                    handleActionClick(2);
                    break;
                case R.string.TXT_REORDER_THIS_PHOTO_BOOK_LEGAL:
                    handleActionClick(1);
                    break;
                case R.string.TXT_TRACK_MY_ORDER:
                    // Builds the tracking URL from trackingNumber and the order id, and opens it
                    // in the in-app WebViewActivity.
                    String url = ServerConfig.getTrackShipmentUrl(trackingNumber, order.getOrderId());
                    Intent interRep = new Intent(activityContext, WebViewActivity.class);
                    interRep.addCategory(Intent.CATEGORY_DEFAULT);
                    Bundle bundle = new Bundle();
                    bundle.putString("WebData", url);
                    bundle.putString("Title", AppStrings.getString(R.string.TXT_TRACK_SHIPMENT));
                    bundle.putBoolean("DoneActionBar", false);
                    interRep.putExtras(bundle);
                    WDPurchasedBookDetailActivity.this.startActivity(interRep);
                    WDPurchasedBookDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    break;

                case R.string.TXT_DOWNLOAD_INVOICE:
                    // Code 1 ties this request to requestInvoiceJpg in onRequestPermissionsResult.
                    // When the checked permissions are already held, the request starts at once.
                    if (!PermissionManager.getInstance().hasPermissions(WDPurchasedBookDetailActivity.this, SelectPhotoFragment.PERMISSIONS)) {
                        PermissionManager.getInstance().requestPermissions(WDPurchasedBookDetailActivity.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                        "android.permission.READ_EXTERNAL_STORAGE"}, 1, true);
                    } else {
                        requestInvoiceJpg();
                    }
                    break;

                case R.string.TXT_EMAIL_INVOICE:
                    // Code 2 ties this request to requestInvoicePdf in onRequestPermissionsResult.
                    if (!PermissionManager.getInstance().hasPermissions(WDPurchasedBookDetailActivity.this, SelectPhotoFragment.PERMISSIONS)) {
                        PermissionManager.getInstance().requestPermissions(WDPurchasedBookDetailActivity.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                        "android.permission.READ_EXTERNAL_STORAGE"}, 2, true);
                    } else {
                        requestInvoicePdf();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Action codes are 0 for preview, 1 for reorder and 2 for send to friends. When the needed
     * readiness flag is already true, the step runs at once. Otherwise a progress dialog is shown
     * and the order history is fetched to refresh isPrintableReady and isAlbumReady before trying
     * again.
     */
    private void handleActionClick(final int actionCode) {
        switch (actionCode) {
            case 1:
            case 2:
                 // With a ready album, reorder and send to friends skip the refresh and go
                 // straight to startReorder with this book's id.
                 if (isAlbumReady) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(purchasedBook.getId());
                    startReorder(arrayList, actionCode);
                    return;
                }

                showProgress(AppStrings.getString(R.string.DLG_TITLE_REORDER),
                        AppStrings.getString(R.string.DLG_TEXT_REORDER));
                break;

            case 0:

                // Preview does nothing while reorder is not allowed, not even showing a message.
                if (!isReorderAllowed) {
                    return;
                }

                if (isPrintableReady) {
                    requestPreview();
                    WDProjectsFragment.pendingTabSwitch = false;
                    return;
                }

                showProgress(null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                break;
            default:
                break;
        }

        // Reached when the needed flag was false, or for an unknown code. The history is scanned
        // for this order's id, ignoring case, to update both readiness flags.
        WrendaApiClient.getsInstance().orderHistory(AccountManager.getEmail(), "", (ArrayList) null, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    showNotificationDialog();
                    JSONArray orders = jsonObject.optJSONArray("orders");
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject order2 = (JSONObject) orders.get(i);
                        if (WDPurchasedBookDetailActivity.this.order.getOrderId() == null || !WDPurchasedBookDetailActivity.this.order.getOrderId().equalsIgnoreCase(order2.optString("id"))) {
                            continue;
                        }

                        isPrintableReady = order2.optBoolean("is_printable_ready");
                        isAlbumReady = order2.optBoolean("is_album_ready");

                        break;
                    }

                    // After the refresh, preview opens if the order is printable and shows a
                    // not-ready dialog otherwise. Reorder always calls startReorder, which shows
                    // its own dialog if the album is still not ready.
                    switch (actionCode) {
                        case 0:
                            if (isPrintableReady) {
                                // enter real book preview
                                requestPreview();
                                WDProjectsFragment.pendingTabSwitch = false;
                            } else {
                                new AlertDialog.Builder(WDPurchasedBookDetailActivity.this)
                                        .setMessage(R.string.DLG_MSG_PREVIEW_NOT_READY)
                                        .setTitle(R.string.DLG_TITLE_PREVIEW_NOT_READY)
                                        .setPositiveButton(R.string.TXT_OK,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .create()
                                        .show();
                            }
                            break;
                        case 1:
                        case 2:
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(purchasedBook.getId());
                            startReorder(arrayList, actionCode);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    clearProgressDialog();
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                Logger.d(logTag, HttpHelper.MESSAGE_KEY);
                clearProgressDialog();
            }

        });
    }

    /**
     * Needs a network connection. It shows the cover's loading view and asks the server for the
     * book preview. On success it opens WDPhotoBookPreviewActivity with the JSON and loads the
     * first book image into the cover.
     */
    private void requestPreview() {

        if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(this)) {
            return;
        }

        showPreviewProgress();
        isLoadingPreview = true;

        WrendaApiClient.getsInstance().orderPreview(this.order.getOrderId(), purchasedBook.getId(),
                new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        isLoadingPreview = false;
                        Logger.d(logTag, "onSuccess: json = " + json);

                        // A false result or a missing book array counts as a failure and only
                        // triggers the network alert.
                        if (json == null || !json.optBoolean("result") || json.optJSONArray("book") == null) {
                            Logger.e(logTag, "onSuccess: json = " + json);
                            NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(WDPurchasedBookDetailActivity.this);
                            return;
                        }

                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        hidePreviewProgress();
                        // shouldRefreshList is set only by a retry, so the purchased list reloads
                        // only after a preview that first had to wait.
                        if(shouldRefreshList){
                            Intent intent = new Intent(WDMyProjectBookListPurchasedFragment.REFRESH_ACTION);
                            LocalBroadcastManager.getInstance(FBYActivity.getContext()).sendBroadcast(intent);
                        }
                        Intent previewIntent = new Intent(WDPurchasedBookDetailActivity.this, WDPhotoBookPreviewActivity.class);
                        previewIntent.putExtra("is_purchased", true);
                        previewIntent.putExtra("is_purchased_book_square", purchasedBook == null ? false : purchasedBook.isSquare());
                        previewIntent.putExtra("preview_book", json.toString());
                        previewIntent.putExtra("page_count", purchasedBook.getPages());
                        WDPurchasedBookDetailActivity.this.startActivity(previewIntent);
                        JSONArray bookCover = json.optJSONArray("book");
                        // The first entry of the book array becomes the cover; once it loads, its
                        // URI is stored on purchasedBook.
                        String cover = bookCover.optString(0);
                        ImageLoader.getInstance().displayImage(cover, bookCoverImage, PurpleRainApp.getThumbnailDisplayOptions(false), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                hidePreviewProgress();
                                purchasedBook.setCover(s);
                            }
                        });

                    }

                    @Override
                    public void onError(JSONObject errJson) {
                        Logger.e(logTag, "onFailed: json" + errJson);
                        NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(WDPurchasedBookDetailActivity.this);
                        // next_request is a retry delay in seconds. A negative value stops and
                        // hides the progress; otherwise the request repeats after that delay, so 5
                        // gives 5000 ms. An error without this field simply ends loading.
                        if (errJson != null && errJson.has("next_request")) {
                            long next_request = errJson.optLong("next_request");
                            if (!errJson.isNull("title") && !errJson.isNull("message")) {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                // A title and message from the server replace any dialog already
                                // showing.
                                alertDialog = new AlertDialog.Builder(WDPurchasedBookDetailActivity.this)
                                        .setTitle(errJson.optString("title"))
                                        .setMessage(errJson.optString("message"))
                                        .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which))
                                        .setCancelable(true).create();
                                alertDialog.show();
                            }

                            if (next_request < 0) {
                                // negative next_request: no retry, hide the progress
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                isLoadingPreview = false;
                                return;
                            }
                            isLoadingPreview = true;
                            // Retries are posted through handler so that onBackPressed and
                            // onDestroy can cancel them.
                            handler.postDelayed(() -> {
                                shouldRefreshList = true;
                                requestPreview();
                            }, next_request * 1000);
                        } else {
                            isLoadingPreview = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    private void dismissDialog(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
    }

    protected @Override void refreshContent() {

    }

    protected @Override void onDestroy() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // Drops any pending preview retry so it cannot run after the screen is gone.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Accepts a rename result only when the book is not InProgress and the new name is non-empty
     * and different. onResume then shows it, and the home button reports it.
     */
    protected @Override void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == requestCodeRename && intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("NewBookName")) {
                    String s = b.getString("NewBookName");
                    if (bookMode.compareToIgnoreCase("InProgress") != 0 && !bookName.equals(s)) {
                        if (!TextUtils.isEmpty(s)) {
                            bookName = s;
                            newBookNameResult = s;
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stops any pending preview retry. Unlike the toolbar home path, this does not set a rename
     * result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.handler.removeCallbacksAndMessages(null);
        if (this.isPendingBack) {
            this.isPendingBack = false;
        }
    }

    /**
     * Refreshes the title and page text every time the screen shows, so a name taken in
     * onActivityResult appears here.
     */
    protected @Override void onResume() {
        AnalyticsTracker.sendTaplyticsView(this, "MyBook-HistoryItem");
        SelfServiceCart.INSTANCE.exitSelfEdit();
        final TextView tvPrintTitle = (TextView) this.findViewById(R.id.bookinfo_name);
        if (tvPrintTitle != null) {
            if (this.bookName != null && !this.bookName.isEmpty()) {
                tvPrintTitle.setVisibility(View.VISIBLE);
                // Names longer than 25 characters are cut to 25 plus "..."; for example, a
                // 30-character name shows 28 characters.
                if (this.bookName.length() > 25) {
                    tvPrintTitle.setText(String.format("%s...", this.bookName.substring(0, 25)));
                } else {
                    tvPrintTitle.setText(this.bookName);
                }
                tvPrintTitle.forceLayout();
                tvPrintTitle.postInvalidate();

            } else {
                tvPrintTitle.setVisibility(View.GONE);
            }
        }

        TextView printPage = (TextView) findViewById(R.id.bookinfo_pages);
        // An FPOrder shows the item title. Book orders show the size, an em dash, the page count
        // and the TXT_PAGES text, and hide the line when the page count is 0.
        if (isFPOrder) {
            printPage.setText(getFpItemName());
            printPage.setVisibility(View.VISIBLE);
        } else if (printPage != null && this.purchasedBook != null) {
            if (this.purchasedBook.getPages() > 0) {
                printPage.setVisibility(View.VISIBLE);
                printPage.setText(String.format(Locale.getDefault(), "%s  \u2014  %d %s",
                        purchasedBook.getSize(),
                        purchasedBook.getPages(),
                        getResources().getString(R.string.TXT_PAGES)));
            } else {
                printPage.setVisibility(View.GONE);
            }
        }
        LinearLayout bookInfo = (LinearLayout) this.findViewById(R.id.bookinfo);
        bookInfo.forceLayout();
        bookInfo.postInvalidate();

        super.onResume();
    }

    /**
     * Finds the shown item's title. It matches by productTypeId when the item or the passed fpItem
     * has no itemId, and by itemId otherwise. Returns null when nothing matches or the order is
     * not an FPOrder.
     */
    private String getFpItemName() {
        if (order != null && order instanceof FPOrder) {
            for (FPOrder.Item item : ((FPOrder) order).items) {
                if (TextUtils.isEmpty(item.itemId) || this.fpItem == null) {
                    if (item.productTypeId == selectedProductTypeId) {
                        return item.itemTitle;
                    }
                } else if (item.itemId.equals(fpItem.itemId)) {
                    return item.itemTitle;
                }
            }
        }
        return null;
    }

    /**
     * Rename is offered only for a WDOrder, and the string id also serves as the menu item id.
     */
    public @Override boolean onCreateOptionsMenu(Menu menu) {
        if (this.order instanceof WDOrder) {
            menu.add(0, R.string.TXT_RENAME, 0, getResources().getString(R.string.TXT_RENAME)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public @Override boolean onOptionsItemSelected(MenuItem item) {
        // Home on an FPOrder just goes back. Otherwise it returns the new name with RESULT_OK only
        // if a rename took place, then finishes.
        if (item.getItemId() == android.R.id.home) {
            if (isFPOrder) {
                onBackPressed();
            } else {
                if (!TextUtils.isEmpty(newBookNameResult)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("newBookName", this.bookName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    this.setResult(Activity.RESULT_OK, intent);
                }
                this.finish();
            }
        } else if (item.getItemId() == R.string.TXT_RENAME) {
            // Opens the rename screen for a result, passing the book id, the mode and the current
            // name.
            Intent intent = new Intent(this, WDMyProjectsRenameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("BookUID", purchasedBook.getId());
            bundle.putString("BookMode", this.bookMode);
            bundle.putString("BookName", this.bookName);
            intent.putExtras(bundle);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(intent, requestCodeRename);
            overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a not-ready dialog and stops when the album is not ready. Otherwise it shows progress
     * (loading text for send to friends, reorder title and text otherwise), asks the server to
     * reorder the ids and shows ReorderPromptDialog on success.
     */
    private void startReorder(final ArrayList ids, final int actionCode) {

        if(!isAlbumReady){
            new AlertDialog.Builder(activityContext)
                    .setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                    .setMessage(R.string.DLG_MSG_GENERATE_REORDER)
                    .setPositiveButton(R.string.TXT_OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .create()
                    .show();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityContext);
        }
        if (lastActionCode == R.string.TXT_SEND_TO_FREINDS) {
            progressDialog.setMessage(AppStrings.getString(R.string.TXT_LOADING));
        } else {
            progressDialog.setTitle(R.string.DLG_TITLE_REORDER);
            progressDialog.setMessage(AppStrings.getString(R.string.DLG_TEXT_REORDER));
        }
        progressDialog.show();
        final ArrayList myShoppingCarts = new ArrayList();
        WrendaApiClient.getsInstance().reorderBooks(ids, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    clearProgressDialog();
                    if (jsonObject.has("warning")) {
                        ToastHelper.makeText(WDPurchasedBookDetailActivity.this, jsonObject.optString("warning"), Toast.LENGTH_LONG).show();

                    }
                    // Whether the reorder book belongs to the default locale decides whether the
                    // continue button is offered and whether the from_other_locale extra is added
                    // on the other path.
                    final boolean defaultLocale = SelfServiceDialogs.getInstance().isDefaultLocale(
                            SelfServiceDialogs.getInstance().extractReorderBookId(jsonObject));

                    // Carries the order's notes into the cart as the gift message for the new
                    // order.
                    PBCart.getInstance().setGiftMessage(order.getNotes());
                    ReorderPromptDialog dialog = new ReorderPromptDialog(activityContext, defaultLocale);
                    dialog.setCallback(new ReorderPromptCallback() {
                        @Override
                        public void onPositiveClick(Button btn, ReorderPromptDialog dialog) {
                            // Continue keeps the foil layer and goes straight to the design
                            // screen.
                            applyReorderBooks(jsonObject, true, new PhotoBook.PhotoBookListener() {
                                @Override
                                public void onReady(PhotoBook photoBook) {
                                    try {
                                        clearProgressDialog();
                                        // reorder from send to friends
                                        if (2 == actionCode) {
                                            photoBook.setSendToFriend(true);
                                        }
                                        PageViewUtils.checkBookFoil(photoBook);
                                        Intent intent = new Intent(WDPurchasedBookDetailActivity.this, WDDesignPhotoBookActivity.class);
                                        intent.putExtra("designphotobook_previous_screen", "reorder");

                                        if (2 == actionCode) {
                                            intent.putExtra("action_from", "send_to_friends");
                                        }
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        startActivity(intent);

                                        overridePendingTransition(R.anim.slide_in_right,
                                                R.anim.no_animation);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNegativeClick(Button btn, ReorderPromptDialog dialog) {
                            // The other button drops the foil layer and sends the user to choose a
                            // book.
                            applyReorderBooks(jsonObject, false, new PhotoBook.PhotoBookListener() {
                                @Override
                                public void onReady(PhotoBook photoBook) {
                                    clearProgressDialog();
                                    //  reorder from send to friends
                                    if (2 == actionCode) {
                                        photoBook.setSendToFriend(true);
                                    }
                                    PageViewUtils.checkBookFoil(photoBook);
                                    Intent intent;
                                    intent = new Intent(WDPurchasedBookDetailActivity.this, WDChooseYourPhotoBookAcitivity.class);
                                    if (2 == actionCode) {
                                        intent.putExtra("action_from", "send_to_friends");
                                    }

                                    // This put replaces any send_to_friends value under the same
                                    // key, so a send-to-friend reorder from another locale arrives
                                    // as from_other_locale.
                                    if (!defaultLocale) {
                                        intent.putExtra("action_from", "from_other_locale");
                                    }

                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right,
                                            R.anim.no_animation);
                                }
                            });
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject json) {
                // Dismisses the progress and shows the server's message as a short toast.
                clearProgressDialog();
                ToastHelper.makeText(WDPurchasedBookDetailActivity.this, json.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Passes hasFoilLayer and the same listener to addOnlineBook for every key in reorderBook. A
     * JSONException is only printed.
     */
    private void applyReorderBooks(final JSONObject jsonObject, boolean hasFoilLayer, PhotoBook.PhotoBookListener listener) {
        try {
            JSONObject bookObj = jsonObject.optJSONObject("reorderBook");
            Iterator books = bookObj.keys();
            while (books.hasNext()) {
                String key = (String) books.next();
                JSONObject book = (JSONObject) bookObj.get(key);
                // Each book in "reorderBook" is loaded. The edits below apply to whatever
                // getCurrentBook returns right after addOnlineBook, and they are then saved.
                PhotoBookManager.getInstance().addOnlineBook(book, false, hasFoilLayer, listener);
                PhotoBookManager.getInstance().getCurrentBook().setPreviewUrl(purchasedBook.getCover());
                PhotoBookManager.getInstance().getCurrentBook().setReorderId(order.getOrderId());
                PhotoBookManager.getInstance().getCurrentBook().setReorderFrom(PhotoBook.ReorderSource.MyOrders);
                PhotoBookManager.getInstance().getCurrentBook().saveToStorage();

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it dismisses and drops the dialog,
     * so showProgress and startReorder create a new one next time.
     */
    private void clearProgressDialog() {
        if (isFinishing()) {
            return;
        }

        if (this.progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * previewLoadingContainer exists only after refreshCoverLayout has taken the online-cover
     * branch.
     */
    private void showPreviewProgress() {
        ViewVisibilityKt.makeViewsVisible(previewLoadingContainer);
        this.progressVisibility = View.VISIBLE;
        Logger.d("progressInPreview", "show visible=" + progressVisibility);
    }

    private void hidePreviewProgress() {
        ViewVisibilityKt.makeViewsGone(previewLoadingContainer);
        this.progressVisibility = View.GONE;
        Logger.d("progressInPreview", "hide visible=" + progressVisibility);
    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> pages) {
    }

    /**
     * Dialog with three buttons: tv_ok, hidden when showOk is false, calls onPositiveClick;
     * tv_cancel calls onNegativeClick; tv_cancel_real only closes. The two callback buttons
     * dismiss the dialog after the callback runs.
     */
    private class ReorderPromptDialog extends Dialog {
        ReorderPromptCallback callback;
        private boolean showOkButton = true;

        public ReorderPromptDialog(Context context, boolean showOk) {
            super(context);
            showOkButton = showOk;
        }

        public void setCallback(ReorderPromptCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The window feature has to be requested before the content view is set.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dlg_reorder_prompt);
            // Back cancels the dialog, but a touch outside it does not.
            setCancelable(true);
            setCanceledOnTouchOutside(false);

            Button btnContinue = (Button) findViewById(R.id.tv_ok);
            if (!showOkButton) {
                btnContinue.setVisibility(View.GONE);
            }
            Button btnCancel = (Button) findViewById(R.id.tv_cancel);
            Button btnCancelClick = (Button) findViewById(R.id.tv_cancel_real);

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onPositiveClick((Button) v, ReorderPromptDialog.this);
                    }
                    dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNegativeClick((Button) v, ReorderPromptDialog.this);
                    }
                    dismiss();
                }
            });

            btnCancelClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Callbacks from ReorderPromptDialog's two action buttons; each receives the tapped button and
     * the dialog.
     */
    public interface ReorderPromptCallback {

        void onPositiveClick(Button btn, ReorderPromptDialog dialog);

        void onNegativeClick(Button btn, ReorderPromptDialog dialog);
    }

    /**
     * Reuses the existing dialog, so a title set by an earlier call stays when a later call passes
     * none. Errors while showing are logged, not thrown.
     */
    public void showProgress(String title, String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activityContext);
            }
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Only dismisses the progress dialog and keeps the instance so showProgress can reuse it.
     */
    public void showNotificationDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Sets coverSize to 40% of the screen width (1080 px gives 432), then builds one of three
     * layouts: FPOrder hides the cover, InProgress renders the local first page, other modes load
     * the cover image online.
     */
    private void refreshCoverLayout()
    {
        DisplayMetrics display = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int screenWidth = display.widthPixels;
        int screenHeight = display.heightPixels;
        coverSize = (int) (screenWidth * 0.4f);
        applyCoverWidth(coverSize);

        if (isFPOrder) {
            this.bookCoverContainer.setVisibility(View.GONE);
            this.previewTextView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookInfoContainer.getLayoutParams();
            // For an FPOrder, the info block spans the screen width minus 30dp and has no top
            // margin.
            params.width = screenWidth - DisplayUtils.dipToPixels(this, 30);
            params.topMargin = 0;
            bookInfoContainer.setLayoutParams(params);
        } else if (this.bookMode.compareToIgnoreCase("InProgress") == 0) {
            this.bookCoverOnlineContainer.setVisibility(View.GONE);
            if (this.bookCoverContainer != null) {
                this.bookCoverContainer.removeAllViews();
                // Finding the local book also makes it PhotoBookManager's current book.
                PhotoBook book = PhotoBookManager.getInstance().getBookById(this.purchasedBook.getId());
                if (book != null) {
                    PhotoBookManager.getInstance().setCurrentBook(book);
                    WDPage page = book.getFirstPage();
                    if (page != null) {
                        int pageViewWidth = PageViewUtils.caculatePageViewWidth(this.purchasedBook != null && this.purchasedBook.isSquare(),
                                coverSize, book.getDimensionVersion());
                        int pageViewHeight = PageViewUtils.caculatePageViewHeight(
                                this.purchasedBook == null ? false : this.purchasedBook.isSquare(),
                                coverSize, pageViewWidth, book.getDimensionVersion());
                        View pageView = page.createPageView(activityContext, pageViewWidth, pageViewHeight, null);
                        if (pageView != null) {
                            // The rendered page is display only: it takes no clicks and shows no
                            // border or captions.
                            pageView.setClickable(false);
                            pageView.setEnabled(false);
                            ((WDPageView) pageView).setBorderVisible(false);
                            ((WDPageView) pageView).setCaptionsVisible(false);
                            ((WDPageView) pageView).refresh();

                            View finalCoverView = PageViewUtils.getPageViewFrontView(this, null, pageView, coverSize, false, book.getDimensionVersion());
                            this.bookCoverContainer.addView(finalCoverView);
                        }
                    }
                }
            }
        } else {
            // Rebuilt from scratch on every call so repeated calls do not stack views. The loading
            // view is added again and given the saved progressVisibility.
            this.bookCoverOnlineContainer.removeAllViews();

            findViewById(R.id.bookcover).setVisibility(View.GONE);

            this.bookCoverImage = new ImageView(this);
            this.bookCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            int pageViewWidth = coverSize;
            int pageViewHeight = pageViewWidth;
            // The cover image is square, coverSize on each side, and is wrapped as a front view
            // for dimension version "1.2".
            View finalCoverView = PageViewUtils.getPageViewFrontView(this, this.purchasedBook, this.bookCoverImage, pageViewWidth, pageViewHeight, true, "1.2");
            this.bookCoverOnlineContainer.addView(finalCoverView);
            previewLoadingContainer = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.view_holidaycard_loading, null);
            this.bookCoverOnlineContainer.addView(previewLoadingContainer);
            this.bookCoverImage.setClickable(true);
            finalCoverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleActionClick(0);
                }
            });
            if (this.bookCoverOnlineContainer != null) {
                this.bookCoverOnlineContainer.setVisibility(View.VISIBLE);
                previewLoadingContainer.setVisibility(progressVisibility);
                Logger.d("progressInPreview", "visible=" + progressVisibility);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookInfoContainer.getLayoutParams();
            // The info column takes the width the cover leaves; for example, 1080 - 432 - 30dp.
            params.width = screenWidth - coverSize - DisplayUtils.dipToPixels(this, 30);
            bookInfoContainer.setLayoutParams(params);

            // add global listener to know mTvPreview's width, then use this width to adjust mTvPreview's left margin
            // in this way,mTvPreview is center-aligned
            previewTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Skips layout passes made before the text is measured. Once the width
                            // is known it removes itself and centres the text under the cover; for
                            // example, (432 - 200) / 2 gives a margin of 116 px.
                            if (previewTextView.getMeasuredWidth() == 0) {
                                Logger.e(logTag, "onGlobalLayout: mTvPreview withe = 0");
                                return;
                            }
                            previewTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewTextView.getLayoutParams();
                            params.leftMargin = (int) ((coverSize - previewTextView.getMeasuredWidth()) / 2.0f);
                            previewTextView.setLayoutParams(params);
                        }
                    });

            // The image stays hidden until it loads, and file paths get the local display options.
            // An empty cover string shows the default thumbnail, while a null cover leaves the
            // image hidden.
            if (this.purchasedBook != null && this.purchasedBook.getCover() != null) {
                this.bookCoverImage.setVisibility(View.GONE);
                this.bookCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                boolean asLocal = ImageSource.ImagePathType.ofUri(this.purchasedBook.getCover()) == ImageSource.ImagePathType.FILE ? true : false;
                if (!TextUtils.isEmpty(this.purchasedBook.getCover())) {
                    ImageLoader.getInstance().displayImage(this.purchasedBook.getCover(), bookCoverImage, PurpleRainApp.getThumbnailDisplayOptions(asLocal), new BaseImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            showPreviewProgress();
                            ((ImageView) view).setImageBitmap(null);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            hidePreviewProgress();
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            hidePreviewProgress();
                            view.setVisibility(View.VISIBLE);
                            purchasedBook.setCover(s);
                        }
                    });
                } else {
                    this.bookCoverImage.setVisibility(View.VISIBLE);
                    this.bookCoverImage.setImageResource(R.drawable.cover_default_thumbnail);
                }
            }
        }
    }

    /**
     * Makes the cover container span the screen and the action buttons 20dp narrower, and matches
     * the preview button to the cover's page width for a square or non-square book.
     */
    private void applyCoverWidth(int coverSize) {
        int screenWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;

        LinearLayout container = (LinearLayout) this.findViewById(R.id.container_cover);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.width = screenWidth;
        container.setLayoutParams(params);

        ViewGroup.LayoutParams btnContainerLayoutParams = buttonContainer.getLayoutParams();
        btnContainerLayoutParams.width = screenWidth - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);

        buttonContainer.setLayoutParams(btnContainerLayoutParams);

        // preview button follow cover width
        LinearLayout.LayoutParams previewButtonParams = (LinearLayout.LayoutParams) previewButton.getLayoutParams();
        previewButtonParams.width = PageViewUtils.caculatePageViewWidth(this.purchasedBook != null && this.purchasedBook.isSquare(), coverSize, "1.2");
        previewButton.setLayoutParams(previewButtonParams);
    }

    /**
     * Wires five springboard items to onSpringBoardClick and names them from preferences. Items
     * whose helpers report them shown are collected in the order fp, pt, fc, ink, gift. Each
     * helper's updater is refreshed at the end.
     */
    private void setupSpringBoard() {
        springBoardContainer = (LinearLayout) findViewById(R.id.container_sb);
        phototileLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_phototile_link_container);
        freeprintLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_link_container);
        freeprintCardLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_card_link_container);
        giftLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_gift_link_container);
        freeprintInkLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_ink_link_container);
        OnClickListener springBoardClick = view -> onSpringBoardClick(view);
        int padding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance().getApplicationContext(), 10);

        fpSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fp);
        fpSpringBoardItem.setOnClickListener(springBoardClick);

        fpSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreference.getFpMyOrderKey, ""), true);
        fpSpringBoardItem.setIconPadding(padding,
                0,
                0, 0);

        ptSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pt);
        ptSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreference.getPtMyOrderKey, ""), true);
        ptSpringBoardItem.setOnClickListener(springBoardClick);
        ptSpringBoardItem.setIconPadding(padding,
                0,
                0, 0);

        fcSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fc);
        fcSpringBoardItem.setOnClickListener(springBoardClick);
        fcSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreference.getFcMyOrderKey, ""), true);
        fcSpringBoardItem.setIconPadding(padding,
                0,
                0, 0);

        inkSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_ink);
        inkSpringBoardItem.setOnClickListener(springBoardClick);
        inkSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreference.getInkMyOrderKey, ""), true);
        inkSpringBoardItem.setIconPadding(padding,
                0,
                0, 0);

        giftSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_gift);
        giftSpringBoardItem.setOnClickListener(springBoardClick);
        giftSpringBoardItem.setAppName(AppPreferences.instance().getString(DeveloperPreference.getGiftMyOrderKey, ""), true);
        giftSpringBoardItem.setIconPadding(padding,
                0,
                0, 0);
        List<SpringBoardItemView> tempList = new ArrayList<SpringBoardItemView>();
        JSONObject obj = new JSONObject();
        List<String> jsonLists = new ArrayList<>();
        FpMyOrderSpringboardItem fpSpringboardItem = new FpMyOrderSpringboardItem(freeprintLinkContainer);
        if (fpSpringboardItem.isShown()) {
            tempList.add(fpSpringBoardItem);
            jsonLists.add("fp");
        }
        PtMyOrderSpringboardView ptSpringboardItem = new PtMyOrderSpringboardView(phototileLinkContainer);
        if (ptSpringboardItem.shouldShowPtInDrawer()) {
            tempList.add(ptSpringBoardItem);
            jsonLists.add("pt");
        }
        FcMyOrderSpringboardItem fcSpringboardItem = new FcMyOrderSpringboardItem(freeprintCardLinkContainer);
        if (fcSpringboardItem.isShown()) {
            tempList.add(fcSpringBoardItem);
            jsonLists.add("fc");
        }
        InkMyOrderSpringboardView inkSpringboardItem = new InkMyOrderSpringboardView(freeprintInkLinkContainer);
        if (inkSpringboardItem.shouldShowInDrawer()) {
            tempList.add(inkSpringBoardItem);
            jsonLists.add("ink");
        }
        GiftMyOrderSpringboardItem giftSpringboardItem = new GiftMyOrderSpringboardItem(giftLinkContainer);
        if (giftSpringboardItem.isShown()) {
            tempList.add(giftSpringBoardItem);
            jsonLists.add("fg");
        }

        // For example, with only fp and ink shown, the view event carries ["fp","ink"], fp gets
        // the top drawable and ink the bottom. When none is shown, the container is hidden and no
        // event is sent.
        if (jsonLists.size() > 0) {
            try {
                obj.put("app", new JSONArray(jsonLists));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FreePrintsApi.getsInstance().sendMarketCollectWithParams("view_my_order_springboard", obj.toString(), null, null);
        } else {
            springBoardContainer.setVisibility(View.GONE);
        }
        if (tempList.size() > 1) {
            tempList.get(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
            tempList.get(tempList.size() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
        } else if (tempList.size() == 1) {
            tempList.get(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        }
        SpringboardUpdater.create(ptSpringboardItem).refresh();

        SpringboardUpdater.create(fpSpringboardItem).refresh();

        SpringboardUpdater.create(inkSpringboardItem).refresh();

        SpringboardUpdater.create(fcSpringboardItem).refresh();

        SpringboardUpdater.create(giftSpringboardItem).refresh();
    }

    /**
     * Records a clicked flag and a click event for the tapped app, then opens its configured link
     * with ACTION_VIEW in a new task. An empty link stops after the tracking, and a launch failure
     * is only printed.
     */
    private void onSpringBoardClick(View view) {
        String url = getSpringBoardLink(view.getId());
        JSONObject json = new JSONObject();
        switch (view.getId()) {
            case R.id.SpringBoardItemView_fc:
                AppPreferences.instance().putBoolean("key_clicked_fc", true);
                try {
                    json.put("app", "fc");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FreePrintsApi.getsInstance().sendMarketCollectWithParams("click_my_order_springboard", json.toString(), null, null);
                break;
            case R.id.SpringBoardItemView_fp:
                AppPreferences.instance().putBoolean("key_clicked_fp", true);
                try {
                    json.put("app", "fp");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FreePrintsApi.getsInstance().sendMarketCollectWithParams("click_my_order_springboard", json.toString(), null, null);
                break;
            case R.id.SpringBoardItemView_gift:
                AppPreferences.instance().putBoolean("key_clicked_gift", true);
                try {
                    json.put("app", "fg");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FreePrintsApi.getsInstance().sendMarketCollectWithParams("click_my_order_springboard", json.toString(), null, null);
                break;
            case R.id.SpringBoardItemView_ink:
                AppPreferences.instance().putBoolean("key_clicked_ink", true);
                try {
                    json.put("app", "ink");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FreePrintsApi.getsInstance().sendMarketCollectWithParams("click_my_order_springboard", json.toString(), null, null);
                break;
            case R.id.SpringBoardItemView_pt:
                AppPreferences.instance().putBoolean("key_clicked_pt", true);
                try {
                    json.put("app", "pt");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FreePrintsApi.getsInstance().sendMarketCollectWithParams("click_my_order_springboard", json.toString(), null, null);
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any id that is not a springboard item gives an empty string, which onSpringBoardClick treats
     * as having no link.
     */
    private String getSpringBoardLink(int id) {
        String url = "";
        switch (id) {
            case R.id.SpringBoardItemView_fp:
                url = DeveloperPreference.getFPLinkInMyOrder();
                break;
            case R.id.SpringBoardItemView_pt:
                url = DeveloperPreference.getPTLinkInMyOrder();
                break;
            case R.id.SpringBoardItemView_fc:
                url = DeveloperPreference.getFCLinkInMyOrder();
                break;
            case R.id.SpringBoardItemView_gift:
                url = DeveloperPreference.getGiftLinkInMyOrder();
                break;
            case R.id.SpringBoardItemView_ink:
                url = DeveloperPreference.getInkLinkInMyOrder();
                break;
            default:
                break;
        }
        return url;
    }

}
