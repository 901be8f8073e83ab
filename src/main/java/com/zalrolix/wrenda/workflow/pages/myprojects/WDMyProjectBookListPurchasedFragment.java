/*
 * Shows the signed-in account's order history as an expandable list, with one group per order and
 * one child per book or print item. A child tap opens either a detail screen or a self-service
 * dialog, chosen by the "from_where" and "selectOrderstate" arguments. fetchOrders requests a page
 * from the API starting at an order number and merges the parsed orders into orders by id.
 * refreshOrderList then filters them for the current mode and hands the result to OrdersAdapter.
 * Opening a detail screen records pendingGroupPosition, so a later REFRESH_ACTION broadcast
 * reloads that group's page through onDone, and a rename reported back through onActivityResult is
 * patched into the tapped row. An "order_item" argument opens a matching order once the first page
 * arrives.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDMyProjectBookListPurchasedFragment extends WDPageBaseFragment {
    private static final String LOG_TAG = "WDMyProjectBookListPurchasedFragment";
    /**
     * Broadcast action sent through LocalBroadcastManager. It makes the receiver registered in
     * onCreate call onDone, which refetches the page around the last opened order.
     */
    public static String REFRESH_ACTION = "REFRESH_FOR_DETAIL";
    /**
     * Request code used when handleChildClick launches the detail screen, and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_VIEW_BOOK_DETAIL = 291;
    OrdersAdapter adapter;
    /**
     * Value of the "from_where" argument. Null, "from_my_books" or "from_my_orders" open detail
     * pages on tap, while "from_contact_us" switches to self-service actions and narrower
     * filtering.
     */
    private String fromWhere;
    /**
     * Value of the "selectOrderstate" argument, read only when fromWhere is "from_contact_us". In
     * that mode it must be non-null, because refreshOrderList calls equals on it.
     */
    private String selectOrderState;
    private ExpandableListView ordersList;
    private View noRecentBooksView;
    private TextView emptyText;
    private Button createBookButton;
    private TextView orderIdText;
    private TextView orderDateText;
    /**
     * Orders merged from every fetched page. refreshOrderList replaces this reference with the
     * filtered list, so later fetches merge into the list that is shown.
     */
    private List<BaseOrder> orders;
    private View footerView;
    private JSONArray ordersJson;
    private ProgressDialog loadingDialog;
    /**
     * Thumbnail size in pixels, computed by computeThumbnailSize each time an OrdersAdapter is
     * constructed.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Row of the last tapped detail item, kept with the two positions below so onActivityResult
     * can patch a renamed book in place.
     */
    private View selectedItemView;
    private int selectedGroupPosition;
    private int selectedChildPosition;
    /**
     * Group tapped before the detail screen opened, or -1 when there is none. onDone consumes it
     * and resets it to -1.
     */
    private int pendingGroupPosition = -1;
    /**
     * Order id passed as the start of the next page request. fetchOrders sets it to the last
     * merged order's id, and onDone overrides it before reloading.
     */
    private String lastOrderNo;
    /**
     * True from the end of onCreateView until onDestroyView, so a refresh broadcast only reloads
     * while the list views exist.
     */
    private boolean viewReady = false;
    /**
     * The "order_item" argument, either "lastorder" or a substring of an order id. It is cleared
     * after the first fetch that honours it.
     */
    private String deepLinkOrderItem;
    private LiveText orderTitleBanner;
    private RefreshReceiver refreshReceiver;

    public WDMyProjectBookListPurchasedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the list only when none exists, so orders already loaded into this instance are
        // kept.
        if (this.orders == null) {
            this.orders = new ArrayList();
        }
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment rather than only while the view exists. viewReady guards the part of onDone
        // that needs the view.
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves any self-edit state in the shared cart each time the list returns to the
        // foreground, then re-applies the banner from preferences.
        SelfServiceCart.INSTANCE.exitSelfEdit();
        updateBanner();
    }

    void onDone() {
        // Acts only if a detail screen was opened from this list and the view still exists; other
        // refresh broadcasts are ignored.
        if (pendingGroupPosition != -1 && viewReady) {
            // Reloads using the id of the group before the tapped one as the start order number,
            // read from the adapter's list. For example, a tap on group 3 passes group 2's id. A
            // tap on group 0 passes null, so the fetch starts from the beginning and the fresh
            // copy replaces the stale one by id.
            if (pendingGroupPosition == 0) {
                lastOrderNo = null;
            } else {
                lastOrderNo = ((BaseOrder) adapter.orders.get(pendingGroupPosition - 1)).getOrderId();
            }
            reloadOrders();
            pendingGroupPosition = -1;
        }
    }

    public void updateBanner() {
        if (orderTitleBanner == null) {
            return;
        }
        // Reads the banner JSON from preferences. Missing or unparsable data hides the banner;
        // valid data shows its "emergency_banner" entry laid out for the current orientation.
        String bannerData = AppPreferences.instance().getString("banners_on_order_page", (String) null);
        if (bannerData != null) {
            try {
                orderTitleBanner.setBannerData(new JSONObject(bannerData), "emergency_banner", DisplayUtils.isScreenLandScape(getActivity()));
                orderTitleBanner.setVisibility(View.VISIBLE);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        orderTitleBanner.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromWhere = getArguments().getString("from_where");
            selectOrderState = bundle.getString("selectOrderstate");
            deepLinkOrderItem = bundle.getString("order_item");
        }
        // The initial fetch, with an empty start order number, runs for every entry point except
        // "from_my_books". With that value the list stays empty until something else calls
        // fetchOrders.
        if (!"from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {
            showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
            fetchOrders("");
        }

        View view = inflater.inflate(R.layout.purchasedlist, container, false);
        View stickyHeaderView = view.findViewById(R.id.stickyHeaderView);
        orderIdText = stickyHeaderView.findViewById(R.id.order_id);
        orderDateText = stickyHeaderView.findViewById(R.id.order_date);
        this.ordersList = view.findViewById(R.id.purchased_list);
        // Every child-row tap goes through handleChildClick.
        this.ordersList.setOnChildClickListener(new ChildClickListener());
        // fetchOrders removes this footer once the server reports a totalLeft of zero or less.
        footerView = inflater.inflate(R.layout.fragment_myorders_list_foot_view, this.ordersList, false);
        ordersList.addFooterView(footerView);
        Button button = view.findViewById(R.id.btn_learn_more_orders);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load more: requests the page that starts from lastOrderNo, and fetchOrders
                // merges it into orders.
                showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
                fetchOrders(lastOrderNo);
            }
        });
        noRecentBooksView = view.findViewById(R.id.layout_norecentbooks);
        emptyText = view.findViewById(R.id.tv_lonely);

        if (noRecentBooksView != null) {
            DisplayUtils.setContentWidth(noRecentBooksView, getActivity());
        }
        orderTitleBanner = view.findViewById(R.id.myOrderTitleBanner);

        createBookButton = view.findViewById(R.id.button_create_book);
        createBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragment.startSelectPhoto(getActivity());
            }
        });
        // Marks the view as usable for onDone. onDestroyView clears it again.
        viewReady = true;
        return view;
    }

    /**
     * Returns false only when the order is null or no activity is attached; every other path
     * consumes the click. It branches first on fromWhere and then, for contact-us, on
     * selectOrderState.
     */
    private boolean handleChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Logger.d(LOG_TAG, "onChildClick: groupPosition = " + groupPosition + "  childPosition " + childPosition + " id " + id);
        BaseOrder order = orders.get(groupPosition);
        if (order == null || getActivity() == null) {
            Logger.e(LOG_TAG, "onClick: order info = null");
            return false;
        }
        // FP orders with isPa set open their detailUrl in whatever app handles ACTION_VIEW,
        // instead of the detail screen.
        if (order instanceof FPOrder && ((FPOrder) order).isPa) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(((FPOrder) order).detailUrl));
            startActivity(intent);
            return true;
        }

        if (fromWhere == null || "from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {

            Bundle bundle = new Bundle();
            // Remembered so that a later REFRESH_ACTION broadcast reloads this group's page
            // through onDone.
            pendingGroupPosition = groupPosition;
            Intent detailIntent = new Intent(getActivity(), WDPurchasedBookDetailActivity.class);
            if (order instanceof FPOrder) {
                FPOrder.Item item = (FPOrder.Item) ((FPOrder) order).getItems().get(childPosition);
                // Product type 5 with secondary type 2 is passed to the detail page as a negative product type id
                if (item.productTypeId == 5 && item.productTypeId2 == 2) {
                    // For example, type 5 with secondary type 2 is stored as 5 * -2 = -10.
                    bundle.putInt("selected_product_type_id", item.productTypeId * (-item.productTypeId2));
                } else {
                    bundle.putInt("selected_product_type_id", item.productTypeId);
                }
                // Add the FPOrder.Item
                bundle.putParcelable("fp_item", item);
            } else if (order instanceof WDOrder) {
                WDOrder.PurchasedBook book = ((WDOrder) order).getBooks()[childPosition];
                bundle.putString("BookName", book.getBookName());
                // Add the WDOrder.PurchasedBook
                bundle.putParcelable("book", book);
            }
            bundle.putString("BookMode", "Purchased");
            // Passes the count of all orders currently listed, not only this order's children.
            bundle.putInt("cancelListCount", orders.size());
            bundle.putParcelable("order", order);
            detailIntent.putExtras(bundle);
            detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The result returns to onActivityResult under REQUEST_CODE_VIEW_BOOK_DETAIL. The
            // slide-in animation is applied right after starting it.
            startActivityForResult(detailIntent, REQUEST_CODE_VIEW_BOOK_DETAIL);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            // A null row, as passed by openOrderAt, keeps the previously stored view, while the
            // positions below are always overwritten.
            if (v != null) {
                selectedItemView = v;
            }
            selectedGroupPosition = groupPosition;
            selectedChildPosition = childPosition;

        } else if ("from_contact_us".equals(fromWhere)) {
            if ("cancel".equals(selectOrderState)) {
                // Orders that cannot be cancelled, have had their photos removed or have blocked
                // content get the shipped/cannot-change dialog before any type-specific check.
                if (!order.getCancellable() || order.getPhotosRemoved() || order.getContentBlocked()) {
                    showCannotMakeChangeDialog(order.getOrderId());
                    return true;
                }

                if (order instanceof FPOrder) {
                    // Reprinted FP orders always get the mixed-order dialog. Other non-designated
                    // orders get it only while auto_sending or printing, and the cannot-cancel
                    // dialog otherwise.
                    if (((FPOrder) order).reprinted) {
                        SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(getActivity(), order);
                        return true;
                    }

                    if (!((FPOrder) order).designatedProduct) {
                        if (order.orderState != BaseOrder.OrderState.auto_sending &&
                                order.orderState != BaseOrder.OrderState.printing) {
                            SelfServiceDialogs.getInstance().showCannotCancelDialog(getActivity(), order.getOrderId());
                            return true;
                        } else {
                            SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(getActivity(), order);
                            return true;
                        }
                    } else {
                        // designated product support canceling for some states
                        switch (((FPOrder) order).orderState) {
                            // auto_sending confirms the cancel directly, and printing confirms it
                            // only for a designated vendor. shipped is refused, and any other
                            // state opens order feedback with the account's last order number.
                            case auto_sending:
                                SelfServiceDialogs.getInstance().showCancelOrderConfirm(getActivity(), order.getOrderId());
                                break;
                            case printing:
                                if (((FPOrder) order).designatedVendor) {
                                    SelfServiceDialogs.getInstance().showCancelOrderConfirm(getActivity(), order.getOrderId());
                                } else {
                                    SelfServiceDialogs.getInstance().showCancelMixedOrderDialog(getActivity(), order);
                                }
                                break;
                            case shipped:
                                SelfServiceDialogs.getInstance().showCannotCancelDialog(getActivity(), order.getOrderId());
                                break;
                            default:
                                SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                        }
                    }
                } else if (order instanceof WDOrder) {
                    WDOrder wdOrder = (WDOrder) order;
                    // The options dialog is shown from the menu callback and reads the first
                    // shipment's shipped flag, so this path expects the order to have at least one
                    // shipment.
                    final WDOrder.PurchasedBook book = wdOrder.getBooks()[childPosition];
                    SelfServiceDialogs.getInstance().loadSelfServiceMenu(getActivity(), wdOrder.getOrderId(), wdOrder.getOrderId(), new SelfServiceDialogs.MenuLoadListener() {
                        @Override
                        public void onMenuLoaded(List<SelfServiceMenuInfo> result, JSONObject jsonObject) {
                            SelfServiceDialogs.getInstance().showCancelOrderOptions(getActivity(), result, order.getAlbumReady(), book, order.getOrderId(), wdOrder.getBooks(), orders.size(), order.getShips()[0].shipped, order.getCancellable());
                        }
                    });
                }
            } else if ("edit".equals(selectOrderState)) {
                // Editing applies only to WDOrder. Taps on other order types do nothing here but
                // still consume the click.
                if (order instanceof WDOrder) {
                    WDOrder wdOrder = (WDOrder) order;
                    final WDOrder.PurchasedBook book = wdOrder.getBooks()[childPosition];

                    // Non-editable books, removed photos or blocked content go straight to order
                    // feedback instead of loading the menu.
                    if ((!book.isEditable() || order.getPhotosRemoved() || order.getContentBlocked()) && getActivity() != null) {
                        SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                        return true;
                    }

                    SelfServiceDialogs.getInstance().loadSelfServiceMenu(getActivity(), order.getOrderId(), book.getId(), new SelfServiceDialogs.MenuLoadListener() {
                        @Override
                        public void onMenuLoaded(List<SelfServiceMenuInfo> result, JSONObject jsonObject) {
                            // An empty or missing menu also falls back to order feedback.
                            if (result == null || result.size() == 0) {
                                SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                                return;
                            }

                            // Uses the first menu entry that has a sub-page list, builds the edit
                            // target from that list's first item, and stops. Entries without a
                            // sub-page list are skipped, so nothing is shown when none has one;
                            // the chosen list must hold at least one item.
                            for (int i = 0; i < result.size(); ++i) {
                                SelfServiceMenuInfo info = result.get(i);
                                final SelfServiceMenuInfo editInfo;
                                if (info.getSub_page() != null && info.getSub_page().getList() != null) {
                                    List<SelfServiceMenuInfo.SubPageBean.ListItemBean> items = info.getSub_page().getList();
                                    SelfServiceMenuInfo.SubPageBean.ListItemBean item = items.get(0);
                                    editInfo = new SelfServiceMenuInfo(item.getId(), item.getOption_title(), item.getTarget_screen(), null, item.getOption_type(), item.getClient_param());
                                    SelfEditParam editParam = new SelfEditParam(editInfo, book, ((WDOrder) order).getBooks(), order.getOrderId(), null, wdOrder.getAlbumReady(), true);
                                    SelfServiceDialogs.getInstance().confirmEditBook(getActivity(), editParam);
                                    break;
                                }
                            }
                        }
                    });
                }
            } else if ("shippingaddress".equals(selectOrderState)) {
                // Address changes use the same guard as cancel but with getAddressChangeable.
                // Otherwise the address picker opens with the order's current address id.
                if (!order.getAddressChangeable() || order.getPhotosRemoved() || order.getContentBlocked()) {
                    if (getActivity() != null) {
                        SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                        return true;
                    }
                }
                SelfServiceDialogs.getInstance().selectShippingAddress(getActivity(), order.getOrderId(), order.getAddressId());
            } else if ("where_is_my_order".equals(selectOrderState)) {
                // Tracking needs at least one shipment, and only the first shipment's date and
                // state are used.
                if (order.getShips() == null || order.getShips().length == 0) {
                    SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                    return true;
                }
                BaseOrder.Ship ship = order.getShips()[0];
                switch (order.orderState) {
                    case auto_sending:
                    case printing:
                        // String.format fills the printing message with the first shipment's
                        // deliveredDate.
                        SelfServiceDialogs.getInstance().showCannotReprintDialog(getActivity(), AppStrings.getString(R.string.DLG_TITLE_PRINTING), String.format(AppStrings.getString(R.string.DLG_MSG_PRINTING), ship.deliveredDate));
                        break;
                    case shipped:
                        // Non-empty server-supplied reprintWarningTitle and reprintWarningMessage
                        // take precedence over the built-in strings. For a late shipment the
                        // fallback message is cannotReprintReason. Every inner case returns, so
                        // nothing falls through to the outer default.
                        switch (ship.shipState) {
                            case shipped_not_late:
                                String title = TextUtils.isEmpty(ship.reprintWarningTitle) ? AppStrings.getString(R.string.DLG_TITLE_REPRINT) : ship.reprintWarningTitle;
                                String msg = TextUtils.isEmpty(ship.reprintWarningMessage) ? String.format(AppStrings.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), ship.deliveredDate) : ship.reprintWarningMessage;
                                SelfServiceDialogs.getInstance().showCannotReprintDialog(getActivity(), title, msg);
                                return true;
                            case shipped_late:
                                title = TextUtils.isEmpty(ship.reprintWarningTitle) ? AppStrings.getString(R.string.DLG_TITLE_REPRINT_2) : ship.reprintWarningTitle;
                                msg = TextUtils.isEmpty(ship.reprintWarningMessage) ? ship.cannotReprintReason : ship.reprintWarningMessage;
                                SelfServiceDialogs.getInstance().showCannotReprintDialog(getActivity(), title, msg);
                                return true;
                            default:
                                SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                                return true;
                        }
                    default:
                        SelfServiceDialogs.getInstance().startOrderFeedback(getActivity(), true, "WISMO", order.getOrderId(), AccountManager.getLastOrderNo());
                        return true;
                }
            }
        }
        return true;
    }

    /**
     * @return at least one shipment with state {@link BaseOrder.Ship.ShipState#shipped_dormant}
     */

    public boolean hasDormantShipment(BaseOrder order) {
        // A null or empty shipment array counts as having no dormant shipment.
        if (order.getShips() != null && order.getShips().length > 0) {
            for (BaseOrder.Ship shipment : order.getShips()) {
                if (BaseOrder.Ship.ShipState.shipped_dormant == shipment.shipState) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The positive button only closes the dialog. The negative "contact us" button closes it and
     * opens self-service feedback for orderId with no menu JSON.
     */
    private void showCannotMakeChangeDialog(final String orderId) {
        if (getContext() == null) {
            Logger.e(LOG_TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.TXT_ORDER_HAS_SHIPPED)
                .setMessage(R.string.TXT_CANNOT_MAKE_CHANGE)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfServiceDialogs.getInstance().startSelfServiceFeedback((Activity) getActivity(), (JSONObject) null, orderId);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only successful results from the detail screen are handled, and the result intent is
        // expected to carry extras.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_VIEW_BOOK_DETAIL:
                    String newBookName = intent.getExtras().getString("newBookName");
                    // Patches the tapped row directly instead of rebuilding the list. This happens
                    // only when a row was remembered and the new name is non-empty.
                    if (selectedItemView != null && !TextUtils.isEmpty(newBookName)) {
                        TextView bookNameTextView = (TextView) selectedItemView.findViewById(R.id.purchased_info_gene);
                        if (bookNameTextView != null) {
                            String displayName = newBookName;
                            // Names longer than 25 characters are shown as their first 25
                            // characters followed by "...". For example, a 30-character name
                            // displays 25 characters plus the dots, while the full name is kept on
                            // the book.
                            if (newBookName.length() > 25) {
                                displayName = newBookName.substring(0, 25);
                                displayName = String.format("%s...", displayName);
                            }
                            bookNameTextView.setText(displayName);
                            if (orders != null) {
                                // Stores the full name in the book at the remembered positions, so
                                // rebinding the row keeps the new name.
                                BaseOrder order = orders.get(selectedGroupPosition);
                                if (order != null && order instanceof WDOrder) {
                                    WDOrder wdOrder = (WDOrder) order;
                                    if (wdOrder.getBooks() != null && wdOrder.getBooks().length > 0) {
                                        wdOrder.getBooks()[selectedChildPosition].setBookName(newBookName);
                                    }
                                }
                            }
                            return;
                        }
                    }
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> parsedPages) {
    }

    private void refreshOrderList() {
        // Builds the list to show from orders, swaps it in as the new orders and pushes it to the
        // adapter. Every path ends by choosing the empty view and closing the loading dialog.
        List<BaseOrder> ordersToShow = new ArrayList<>();
        if ("from_contact_us".equals(fromWhere)) {
            // Cancel mode keeps orders that have at least one shipment and have isActionHidden
            // set; getShips must be non-null here.
            if (selectOrderState.equals("cancel")) {
                for (BaseOrder order : orders) {
                    if (order.getShips().length > 0 && order.isActionHidden()) {
                        ordersToShow.add(order);
                    }
                }
            }
            // Tracking mode keeps orders that have a shipment array and no dormant shipment.
            // Outside contact-us, fetchOrders also requests dormant states.
            if (selectOrderState.equals("where_is_my_order")) {
                for (BaseOrder order : orders) {
                    if (order.getShips() != null) {
                        if (!hasDormantShipment(order)) {
                            ordersToShow.add(order);
                        }
                    }
                }
            }

            // Address mode keeps editable orders that have at least one shipment.
            if (selectOrderState.equals("shippingaddress")) {
                for (BaseOrder order : orders) {
                    if (order.getShips().length > 0 && order.isEditable()) {
                        ordersToShow.add(order);
                    }
                }
            }
            // Edit mode narrows each WDOrder's books in place with setBooks, so the order objects
            // themselves lose the filtered-out books. A book stays when the order is not canceled
            // and either the book is editable, the order shipped recently, or the order was not
            // first shipped. Orders left with no books are dropped.
            if (selectOrderState.equals("edit")) {
                List<WDOrder.PurchasedBook> book_list = new ArrayList<>();
                for (BaseOrder order : orders) {
                    if (order instanceof WDOrder) {
                        WDOrder wdOrder = (WDOrder) order;
                        WDOrder.PurchasedBook[] books = wdOrder.getBooks();
                        if (books.length > 0) {
                            for (WDOrder.PurchasedBook book : books) {
                                if (book.isEditable() || order.isShippedRecently() || (!book.isEditable() && !order.isFirstShipped())) {
                                    if (!order.isCanceled()) {
                                        book_list.add(book);
                                    }
                                }
                            }
                            if (book_list.size() > 0) {
                                WDOrder.PurchasedBook[] last_books = book_list.toArray(new WDOrder.PurchasedBook[book_list.size()]);
                                wdOrder.setBooks(last_books);
                                ordersToShow.add(order);
                            }
                            book_list.clear();

                        }
                    }
                }
            }
            // When nothing passes the filter, orders and the adapter are left unchanged and only
            // the empty view below changes.
            if (ordersToShow.size() > 0) {
                orders.clear();
                orders = ordersToShow;
                // In contact-us mode the adapter is set on the list on every refresh.
                // reexpandGroups is posted so it runs after the list has taken the new data.
                if (adapter == null) {
                    adapter = new OrdersAdapter(ordersToShow, getActivity());
                } else {
                    adapter.setOrders(ordersToShow);
                }
                ordersList.setAdapter(adapter);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reexpandGroups(ordersList, adapter);
                    }
                });
            }
        } else {
            // Other entry points keep WDOrders with at least one book and FPOrders with at least
            // one item; any other order type is dropped.
            for (BaseOrder order : orders) {
                if (order instanceof WDOrder) {
                    if (((WDOrder) order).getBooks().length > 0) {
                        ordersToShow.add(order);
                    }
                } else if (order instanceof FPOrder) {
                    FPOrder fpOrder = (FPOrder) order;
                    if (fpOrder.getItems() != null && fpOrder.getItems().size() > 0) {
                        ordersToShow.add(fpOrder);
                    }
                }
            }
            orders.clear();
            orders = ordersToShow;
            // Here the adapter is attached only when first created; later refreshes just swap its
            // data.
            if (adapter == null) {
                adapter = new OrdersAdapter(ordersToShow, getActivity());
                ordersList.setAdapter(adapter);
            }
            adapter.setOrders(orders);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    reexpandGroups(ordersList, adapter);
                }
            });
        }
        // Contact-us with no results shows the no-recent-books layout, and my-books or my-orders
        // (case-insensitive) with no results shows the plain empty text. Otherwise both are
        // hidden.
        if ("from_contact_us".equals(fromWhere) && ordersToShow.size() <= 0) {
            noRecentBooksView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else if (("from_my_books".equalsIgnoreCase(fromWhere) || "from_my_orders".equalsIgnoreCase(fromWhere)) && ordersToShow.size() <= 0) {
            noRecentBooksView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            noRecentBooksView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
        dismissLoadingDialog();
    }

    /**
     * Resets the expanded state of the groups.
     */
    private void reexpandGroups(ExpandableListView listView, OrdersAdapter adapter) {
        // Collapses and re-expands each expanded group so its children are laid out again with the
        // new data. Collapsed groups stay collapsed.
        if (listView != null && adapter != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (listView.isGroupExpanded(i)) {
                    listView.collapseGroup(i);
                    listView.expandGroup(i);
                }
            }
        }
    }

    /**
     * Reuses the current lastOrderNo as the start order number, the same one load more would send.
     */
    public void reloadOrders() {
        showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
        fetchOrders(lastOrderNo);
    }

    @Override
    protected void onPageHidden() {
    }

    private void openOrderAt(final BaseOrder order, final int groupPosition) {
        if (order == null) {
            return;
        }
        // Looks the order up by equality in the current, possibly filtered, list. If it was
        // filtered out, nothing opens; otherwise its first child is opened as if tapped, with no
        // row view.
        int index = orders.indexOf(order);
        if (index < 0) {
            return;
        }
        this.handleChildClick(this.ordersList, null, index, 0, 0);
    }

    private void fetchOrders(final String startOrderNo) {
        // Shipment lateness states sent to the API. "Dormant" is requested only outside
        // contact-us.
        ArrayList<String> state_list = new ArrayList<>();
        state_list.add("Not Late");
        state_list.add("Late");
        state_list.add("Very Late");
        if (!"from_contact_us".equals(fromWhere)) {
            state_list.add("Dormant");
        }
        WrendaApiClient.getsInstance().orderHistory(AccountManager.getEmail(), startOrderNo, state_list, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    ordersJson = jsonObject.optJSONArray("orders");
                    // Deep linking applies only to the first page, where the start order number is
                    // empty, and only while an order item is pending.
                    boolean deepLink = TextUtils.isEmpty(startOrderNo) && !TextUtils.isEmpty(deepLinkOrderItem);
                    boolean deepLink_lastOrder = "lastorder".equalsIgnoreCase(deepLinkOrderItem);
                    int deepLinkOrderPosition = -1;
                    BaseOrder deepLinkedOrder = null;
                    // Each entry is parsed as an FPOrder when order_type is "FP" and as a WDOrder
                    // otherwise, then merged by id compared case-insensitively. A known id is
                    // replaced in place and a new id is appended.
                    for (int i = 0; i < ordersJson.length(); i++) {
                        JSONObject orderJson = (JSONObject) ordersJson.get(i);
                        if (orderJson == null) {
                            continue;
                        }
                        BaseOrder order;
                        if (orderJson.has("order_type") && TextUtils.equals(orderJson.optString("order_type"), "FP")) {
                            order = FPOrder.loadFromJson(orderJson);
                        } else {
                            order = WDOrder.loadFromJson(orderJson);
                        }
                        if (order != null) {
                            // The response-level "ts" is in seconds; for example, 1200 becomes
                            // 1200000 ms on every order of the page.
                            order.setTimestamp(jsonObject.optLong("ts") * 1000);
                            int first = 0;
                            int position = -1;
                            for (int j = 0; j < orders.size(); j++) {
                                BaseOrder item = orders.get(j);
                                if (item.getOrderId().compareToIgnoreCase(order.getOrderId()) == 0) {
                                    first = 1;
                                    position = j;
                                    break;
                                }
                            }
                            if (first == 0) {
                                orders.add(order);
                                // Picks the first newly appended order whose id contains the item.
                                // The position kept is the index in the JSON array.
                                if (deepLink && !deepLink_lastOrder && order.getOrderId().contains(deepLinkOrderItem)) {
                                    deepLinkOrderPosition = i;
                                    deepLinkedOrder = order;
                                }
                            } else {
                                try {
                                    orders.set(position, order);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Runs after every entry, so lastOrderNo ends as the id of the last order
                        // in the merged list, which the next load more starts from.
                        if (orders.size() - 1 >= 0) {
                            lastOrderNo = orders.get(orders.size() - 1).getOrderId();
                        }
                    }
                    // "lastorder" picks the first order in the merged list.
                    if (deepLink && deepLink_lastOrder && orders.size() > 0) {
                        deepLinkOrderPosition = 0;
                        deepLinkedOrder = orders.get(0);
                        Logger.d("DeepLinkController:jump", deepLinkedOrder.getOrderId() + " pos:" + String.valueOf(orders.size() - 1));
                    }

                    // A totalLeft of zero or less, including a missing value, removes the footer.
                    if (Integer.valueOf(jsonObject.optInt("totalLeft")) <= 0) {
                        if (footerView != null) {
                            ordersList.removeFooterView(footerView);
                        }
                    }
                    refreshOrderList();
                    // The deep link is consumed once. Opening it is posted so it runs after
                    // refreshOrderList has set up the list.
                    if (deepLink) {
                        deepLinkOrderItem = null;
                        final BaseOrder orderToOpen = deepLinkedOrder;
                        final int position = deepLinkOrderPosition;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                openOrderAt(orderToOpen, position);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any parse or UI error only logs and closes the loading dialog; orders merged
                    // before the error stay in the list.
                    e.printStackTrace();
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                // On failure, the server message is shown as a short toast when an activity is
                // attached.
                Logger.d(WDMyProjectBookListPurchasedFragment.this.getClass().getSimpleName(), jsonObject.optString(HttpHelper.MESSAGE_KEY));
                dismissLoadingDialog();
                if (getActivity() != null) {
                    ToastHelper.makeText(getActivity(), jsonObject.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBanner();
        if (getActivity() != null && noRecentBooksView != null) {
            DisplayUtils.setContentWidth(noRecentBooksView, getActivity());
        }
    }

    private void showLoadingDialog(int title, int msg) {
        if (getContext() == null) {
            return;
        }
        String first = null;
        String content = null;
        // A value of -1 for either resource id leaves that part of the dialog empty. Each call
        // replaces the stored reference, so only the latest dialog is dismissed later.
        if (title != -1) {
            first = AppStrings.getString(title);
        }
        if (msg != -1) {
            content = AppStrings.getString(msg);
        }
        loadingDialog = ProgressDialog.show(getContext(), first, content);
    }

    private void dismissLoadingDialog() {
        // Nothing is dismissed while the activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits a width-by-height box to the current page ratio (height over width). A ratio within
     * 0.01 keeps the box; otherwise one side is kept and the other scaled. For the square 400 x
     * 400 box from measureItemSize, a ratio of 1.5 keeps height 400 and gives width round(400 /
     * 1.5) = 267, while a ratio of 0.75 keeps width 400 and gives height 300.
     */
    private void computeThumbnailSize(int width, int height) {
        int tw = width;
        int th = height;
        float targetPageRatio = DimensionHelper.getInstance().getCurrentPageRatio();
        float srcPageRatio = (float) height / (float) width;

        if (Math.abs(srcPageRatio - targetPageRatio) <= 0.01f) {
            tw = width;
            th = height;
        } else {
            if (height / width > DimensionHelper.getInstance().getCurrentPageRatio()) {
                tw = width;
                th = DisplayUtils.mathRound2Int((float) width * DimensionHelper.getInstance().getCurrentPageRatio()); // h * ratio = th
            } else {
                th = height;
                tw = DisplayUtils.mathRound2Int((float) height / DimensionHelper.getInstance().getCurrentPageRatio()); // w * ratio = h
            }
        }

        thumbnailWidth = tw;
        thumbnailHeight = th;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base class tears the view down, so later refresh broadcasts skip
        // onDone's reload.
        viewReady = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Holders are cached in each row's tag so recycled rows skip findViewById.
     */
    private static final class GroupViewHolder {
        public TextView orderIdView;
        public TextView orderDateView;
    }

    private static final class ChildViewHolder {
        public TextView infoText;
        public RelativeLayout iconContainer;
        public TextView arriveDateText;
        public ProgressBar loadingBar;
        public TextView pageCountText;
        public View pageView;
        public TextView shippingDateText;
        public ImageView thumbnailView;
        public View dividerView;
    }

    /**
     * Adapter with one group per order and one child per book or item. setOrders swaps in the list
     * reference it is given.
     */
    private final class OrdersAdapter extends BaseExpandableListAdapter {
        private List<BaseOrder> orders;
        private Context context;

        public OrdersAdapter(List<BaseOrder> orders, Context context) {
            this.orders = orders;
            this.context = context;
            this.measureItemSize();
        }

        public void setOrders(List<BaseOrder> items) {
            this.orders = items;
            notifyDataSetChanged();
        }

        private void measureItemSize() {
            // Uses the shorter screen side so the size is the same in both orientations. For
            // example, a 1080 x 1920 screen gives 1080 * 5 / 12 = 450 px, minus 10dp in pixels,
            // used as both sides of the box passed to computeThumbnailSize.
            DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
            int lWidth = dm.widthPixels;
            int lHeight = dm.heightPixels;

            if (lWidth > lHeight) {
                lWidth = lHeight;
            }
            lWidth = lWidth * 5 / 12;
            lWidth -= DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);

            computeThumbnailSize(lWidth, lWidth);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            BaseOrder order = orders.get(groupPosition);
            if (order instanceof FPOrder) {
                return 0;
            } else if (order instanceof WDOrder) {
                return 1;
            }

            return 0;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getGroupCount() {
            return orders.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A WDOrder's books array must be non-null. FPOrder items may be null and then count
            // as zero.
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder) orders.get(groupPosition)).getBooks().length;
            } else if (orders.get(groupPosition) instanceof FPOrder) {
                FPOrder fpOrder = (FPOrder) orders.get(groupPosition);
                if (fpOrder.getItems() != null) {
                    return fpOrder.getItems().size();
                }

                return 0;
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return orders.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder) orders.get(groupPosition)).getBooks()[childPosition];
            } else if (orders.get(groupPosition) instanceof FPOrder) {
                return ((FPOrder) orders.get(groupPosition)).getItems().get(childPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are the positions themselves.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, final View convertView, ViewGroup parent) {
            View view;
            GroupViewHolder holder;
            if (convertView == null) {
                view = View.inflate(context, R.layout.mybooks_purchaseditemheader, null);
                holder = new GroupViewHolder();
                holder.orderIdView = view.findViewById(R.id.order_id);
                holder.orderDateView = view.findViewById(R.id.order_date);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupViewHolder) view.getTag();
            }
            BaseOrder order = (BaseOrder) this.getGroup(groupPosition);
            holder.orderIdView.setText(order.getOrderId());
            holder.orderDateView.setText(order.getDateOrdered());
            // Every group is expanded as it is drawn, so groups open as soon as they appear.
            ordersList.expandGroup(groupPosition);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            ChildViewHolder holder;
            if (convertView == null) {
                if (this.getChildType(groupPosition, childPosition) == 0) {
                    view = View.inflate(getActivity(), R.layout.myorders_fp_item_view, null);
                } else {
                    view = View.inflate(getActivity(), R.layout.mybooks_purchasedcontentitem, null);
                }

                holder = new ChildViewHolder();
                holder.iconContainer = view.findViewById(R.id.purchased_icon);
                holder.loadingBar = view.findViewById(R.id.loading);
                holder.infoText = view.findViewById(R.id.purchased_info_gene);
                holder.pageCountText = view.findViewById(R.id.purchased_info_page_count);
                holder.shippingDateText = view.findViewById(R.id.purchased_info_shipping_date);
                holder.arriveDateText = view.findViewById(R.id.purchased_info_arrive_date);
                // The thumbnail ImageView is created in code and wrapped in a page front view
                // sized by thumbnailWidth. That view is added to the icon container when the
                // layout has one.
                holder.thumbnailView = new ImageView(context);
                holder.thumbnailView.setId(R.id.page_view_thumbnail);
                holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.pageView = PageViewUtils.getPageViewFrontView(context, null, holder.thumbnailView, thumbnailWidth, true, "1.2");
                if (holder.iconContainer != null) {
                    holder.iconContainer.addView(holder.pageView);
                }
                holder.dividerView = view.findViewById(R.id.divider);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) view.getTag();
            }

            final ProgressBar loadingBar = holder.loadingBar;
            if (this.getChildType(groupPosition, childPosition) == 0) {
                FPOrder.Item item = (FPOrder.Item) this.getChild(groupPosition, childPosition);
                // The shipping status comes from the order for the item's attempt number.
                BaseOrder.ShipStatus status = ((FPOrder) getGroup(groupPosition)).getShipStatus(item.attemptNumber);

                // The first space in the title is doubled.
                holder.infoText.setText(item.itemTitle.replaceFirst(" ", "  "));
                if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                } else {
                }
                holder.shippingDateText.setText(status.title);
                // A null subtitle hides the arrival text; otherwise the text is shown with that
                // subtitle.
                if (status.subtitle == null) {
                    holder.arriveDateText.setVisibility(View.GONE);
                } else {
                    holder.arriveDateText.setVisibility(View.VISIBLE);
                    if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                    } else {
                    }
                    holder.arriveDateText.setText(status.subtitle);
                }

                // The divider is hidden only under the last child of a group that is not the last
                // group. For example, with three groups of two items, child 1 of groups 0 and 1
                // has no divider, while child 1 of group 2 does.
                holder.dividerView.setVisibility((this.getChildrenCount(groupPosition) - 1 != childPosition || groupPosition == this.getGroupCount() - 1) ? View.VISIBLE : View.GONE);
            } else {
                if (loadingBar != null) {
                    // One-shot layout listener, added on each bind, that centres the progress bar
                    // at wrap-content size and then removes itself.
                    loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            RelativeLayout.LayoutParams loadingBarLayoutParams = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
                            loadingBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            loadingBarLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            loadingBarLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            loadingBar.setLayoutParams(loadingBarLayoutParams);
                            loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                WDOrder.PurchasedBook book = (WDOrder.PurchasedBook) this.getChild(groupPosition, childPosition);
                // Resizes the recycled page view for this book at thumbnailWidth.
                PageViewUtils.updatePageViewParam(book, (ViewGroup) holder.pageView, thumbnailWidth, "1.2");

                if (!TextUtils.isEmpty(book.getCover())) {
                    // Local file paths get different display options from remote ones. The
                    // thumbnail stays hidden until loading completes or fails, and its bitmap is
                    // cleared when loading starts so a recycled row does not show a previous
                    // cover.
                    boolean fromFile = ImageSource.ImagePathType.ofUri(book.getCover()) == ImageSource.ImagePathType.FILE;
                    holder.thumbnailView.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(book.getCover(), holder.thumbnailView, PurpleRainApp.getThumbnailDisplayOptions(fromFile), new ImageLoadingListener2() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                            ImageView imgView = (ImageView) view;
                            imgView.setImageBitmap(null);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            view.setVisibility(View.VISIBLE);
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            view.setVisibility(View.VISIBLE);
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // Books without a cover show the default thumbnail drawable.
                    holder.thumbnailView.setImageResource(R.drawable.cover_default_thumbnail);
                }

                holder.infoText.setText(book.getBookName());
                // The page count is formatted with the default locale, for example "24 Pages".
                holder.pageCountText.setText(String.format(Locale.getDefault(), "%d Pages", book.getPages()));

                // The status is resolved by the book's attempt. Unlike the FP branch, the subtitle
                // is set without a null check and the arrival text's visibility is left as it is.
                BaseOrder.ShipStatus status = ((WDOrder) getGroup(groupPosition)).getShipStatus(book.getAttempt());
                holder.shippingDateText.setText(status.title);
                holder.arriveDateText.setText(status.subtitle);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Delegates to handleChildClick, the same path that openOrderAt uses for deep links.
     */
    private final class ChildClickListener implements ExpandableListView.OnChildClickListener {
        public ChildClickListener() {
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            return handleChildClick(parent, v, groupPosition, childPosition, id);
        }
    }

    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from onDone is swallowed, so a failed reload does not escape the
            // receiver.
            if (REFRESH_ACTION.equals(intent.getAction())) {
                try {
                    onDone();
                } catch (Exception ex) {
                }
            }
        }
    }
}
