/*
 * Shows one placed order. onCreate reads the order id, an optional position in a multi-order
 * sequence and some flags from the launching intent, then requests the order from WrendaApiClient
 * while a progress dialog is up. The JSON response is stored in orderJson and parsed by parseOrder
 * into the shared CartSummary, the delivery numbers and the shipped flag. refreshView then
 * rebuilds the items, price lines, payment rows and tracking buttons from that state. It also runs
 * on every onResume, so it must cope with the empty cart present before the response arrives
 * without duplicating views. Menu items step through CartOrderManager's order list one activity
 * per order, clearing the list and cart leftovers when the sequence ends.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSummaryActivity extends FBYActivity {

	/**
	 * Starts empty and is filled in place by CartSummary.convertResponseToOrderInfo in parseOrder;
	 * refreshView reads it both before and after the response arrives.
	 */
	private CartSummary cart = new CartSummary();
	/**
	 * Created in fetchOrder only when null, and set back to null when dismissed, so a later fetch
	 * builds a fresh dialog.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout taxLayout;

	/**
	 * Raw order response, kept for the payment section of refreshView; while it is null that
	 * section stays empty.
	 */
	private JSONObject orderJson;

	/**
	 * Comes from the intent, then is overwritten with the response's orderID in parseOrder; both
	 * tracking click handlers pass it to ServerConfig.
	 */
	private String orderId;

	private Context context;
	private String dateOrdered, orderState;

	private TextView orderIdView, grandTotalView, grandTitleView, orderStateView, discountView, dateView;
	private ViewGroup discountLayout;

	/**
	 * Filled from a deliveryNos array; with more than one entry, refreshView draws one tracking
	 * button per number.
	 */
	private List<String> deliveryNos = new ArrayList<>();

	/**
	 * Single delivery number used by the main tracking button; set from deliveryNo, or from a
	 * deliveryNos array of exactly one entry.
	 */
	private String deliveryNo;

	private Button reorderButton, trackShipmentButton;

	/**
	 * Set from the HIDE_TRACK_BTN extra; once true, refreshView never reveals any tracking button.
	 */
	private boolean hideTrackButton = false;

	/**
	 * Buttons already added for deliveryNos, so repeated refreshView calls skip numbers that
	 * already have one.
	 */
	private final List<Button> btnList = new ArrayList<Button>();

	/**
	 * Recomputed in parseOrder; gates the tracking buttons in refreshView.
	 */
	private boolean shipped = false;
	/**
	 * Position within CartOrderManager's order list, or -1 when opened outside that sequence;
	 * drives the title, the Next/Done menu item and the clearing of the list.
	 */
	private int orderIndex = -1;

	/**
	 * From the isCancelledOrder extra; also stops zero shipping from being shown as free.
	 */
	private boolean cancelledOrder = false;

	private ViewGroup rootLayout;

	/**
	 * Captured from the order id view in onCreate so the shipping text can be reset after a
	 * refresh has painted it red.
	 */
	private ColorStateList defaultTextColors = null;

	// Whether the order type is "FP"
	private boolean fpOrder = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_ordersummary);
			rootLayout = (ViewGroup) findViewById(R.id.root_layout);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.b(true);
				actionBar.c(R.string.TXT_TITLE_ORDER_SUMMARY);
			}

			orderId = getIntent().getStringExtra("orderId");

			cancelledOrder = getIntent().getBooleanExtra("isCancelledOrder", false);

			// Shows a one-off remote notification dialog when the intent carries one.
			showNotificationDialog(getIntent());

			orderIndex = getIntent().getIntExtra("orderIndex", -1);

			// Example: orderIndex 1 with three queued orders gives the confirm title followed by
			// "2 of 3". A single queued order gets the plain confirm title, and no index gives the
			// summary title. refreshView later replaces this title with the order date.
			if (orderIndex >= 0 && CartOrderManager.getInstance().getOrderList() != null && CartOrderManager.getInstance().getOrderList().size() > 1)
				setTitle(String.format(Locale.getDefault() , "%s %d of %d", AppStrings.getString(R.string.title_activity_orderconfirm), (orderIndex + 1), CartOrderManager.getInstance().getOrderList().size()));
			else if (orderIndex >= 0 && CartOrderManager.getInstance().getOrderList() != null && CartOrderManager.getInstance().getOrderList().size() == 1)
				setTitle(AppStrings.getString(R.string.title_activity_orderconfirm));
			else
				setTitle(R.string.TXT_TITLE_ORDER_SUMMARY);

			// Must be set before fetchOrder, which builds the progress dialog from it, and before
			// any click handler runs.
			context = this;
			fetchOrder(orderId);

			discountView = (TextView) findViewById(R.id.tv_discount);
			orderStateView = (TextView) findViewById(R.id.tv_order_state);
			discountLayout = (ViewGroup) findViewById(R.id.layout_discount);

			// A cancelled order shows the cancelled text in the state view; nothing else in this
			// activity writes to that view.
			if (cancelledOrder && orderStateView != null) {
				// if ordercancelled, show error message at the state
				orderStateView.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);
			}

			orderIdView = (TextView) findViewById(R.id.order_id);
			grandTotalView = (TextView) findViewById(R.id.lblGrandtotal);
			grandTitleView = (TextView) findViewById(R.id.title_grand_title);

			// Taken before any refresh changes colours, so it holds the layout's original text
			// colours.
			defaultTextColors = orderIdView.getTextColors();

			ViewGroup totalandPoint = (ViewGroup) findViewById(R.id.total_container);

			if (totalandPoint != null)
				totalandPoint.setPadding(0, 0, 0, 0);

			Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
			if (orderStateView != null) {
				orderStateView.setTypeface(font);
				orderStateView.setTextColor(getResources().getColor(R.color.clr_text_discount));
			}

			orderIdView.setTypeface(font);
			grandTotalView.setTypeface(font);

			if (grandTitleView != null) {
				grandTitleView.setTypeface(font);
				grandTitleView.setText(R.string.strTotal);
			}

			// reorder button
			reorderButton = (Button) findViewById(R.id.btn_reorder);

			// Track shipment button
			trackShipmentButton = (Button) findViewById(R.id.track_shipment_btn);
			if (trackShipmentButton != null) {
				// Reads the deliveryNo field at click time, so it uses whatever parseOrder last
				// stored.
				trackShipmentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open track shipment
						String trackShipmentUrl = ServerConfig.getTrackShipmentUrl(deliveryNo, orderId);

						Intent webviewIntent = new Intent(context, WebViewActivity.class);
						webviewIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Bundle bundle = new Bundle();
						bundle.putString("WebData", trackShipmentUrl);
						bundle.putString("Title", AppStrings.getString(R.string.TXT_TRACK_SHIPMENT));
						bundle.putBoolean("DoneActionBar", false);
						webviewIntent.putExtras(bundle);
						startActivity(webviewIntent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					}
				});

				// Invisible rather than gone keeps its space; refreshView makes it visible only
				// for a shipped order with at most one delivery number.
				trackShipmentButton.setVisibility(View.INVISIBLE);
			}

			if (getIntent() != null) {
				// GONE removes the button from the layout, and the flag keeps refreshView from
				// showing it again.
				if (getIntent().getBooleanExtra("HIDE_TRACK_BTN", false)) {
					if (trackShipmentButton != null) {
						trackShipmentButton.setVisibility(View.GONE);
					}
					hideTrackButton = true;
				}
			}

			taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
			// The tax row is hidden by default, and only the US branch of refreshView can show it.
			taxLayout.setVisibility(View.GONE);

			DisplayUtils.setContentWidth(findViewById(R.id.order_summary_container), this);

		} catch (Exception e) {
			e.printStackTrace();
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	/**
	 * Reapplies the content width after a configuration change such as rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			DisplayUtils.setContentWidth(findViewById(R.id.order_summary_container), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reruns refreshView on every resume, including the first one before the order response has
	 * arrived, then hides the four wheel views. Exceptions are only reported.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsTracker.sendTaplyticsView(context, "Account-OrderSummary");

		try {
			refreshView();
			setWheelsVisible(false);
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onReadyHook() {

	}

	/**
	 * Only a queued order gets a menu item: Next while more orders follow, Done on the last.
	 * Example: index 0 of two orders gives 0 < 1, so Next.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (orderIndex >= 0) {
			if (CartOrderManager.getInstance().loadOrderList() != null && orderIndex < CartOrderManager.getInstance().loadOrderList().size() - 1)
				AppContext.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
			else
				AppContext.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Leaving the first order of the sequence through the up button clears the queued
			// orders and the remembered normal and upsell books.
			if (orderIndex == 0) {
				// Clear the order list and cart items
				CartOrderManager.getInstance().clearOrderList();
				PBCart.getInstance().clearLastNormalBooks();
				PBCart.getInstance().clearLastUpsellBooks();
			}
			onBackPressed();
		} else if (item.getItemId() == R.id.navigate_next) {
			// Opens a new summary for the next queued order, passing its shopping cart's orderId
			// and the next index. After the last order it clears the queue and leftovers and
			// returns to the start activity, with CLEAR_TOP removing the activities above it.
			if (orderIndex < CartOrderManager.getInstance().getOrderList().size() - 1) {
				LinkedList<CartOrderManager.OrderEntry> orderList = CartOrderManager.getInstance().getOrderList();
				Intent intent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
				intent.putExtra("orderId", orderList.get(orderIndex + 1).getShoppingCart().orderId);
				intent.putExtra("orderIndex", orderIndex + 1);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			} else {
				// Clear the order list and cart items
				CartOrderManager.getInstance().clearOrderList();
				PBCart.getInstance().clearLastNormalBooks();
				PBCart.getInstance().clearLastUpsellBooks();

				Intent i = new Intent(this, BaseStartActivity.getWorkingStartActivity());
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the progress dialog and requests the order; both callbacks dismiss the dialog before
	 * doing anything else.
	 */
	private void fetchOrder(final String orderId) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}

		progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
		progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();

		WrendaApiClient.getsInstance().getOrder(orderId, "", new WrendaApiClient.JsonCallback() {
			@Override
			public void onSuccess(JSONObject response) {

				// An FP order type makes refreshView build the item list from items by key when
				// the cart has no groups.
				if (TextUtils.equals("FP", response.optString("order_type"))) {
					fpOrder = true;
				} else {
					fpOrder = false;
				}

				showNotificationDialog();

				// Stored before parseOrder and refreshView run, because refreshView reads the
				// payments from it.
				orderJson = response;

				parseOrder(response);

				refreshView();
			}

			@Override
			public void onError(JSONObject errorResponse) {
				showNotificationDialog();
				// The error text is the response's message entry; the screen keeps whatever
				// refreshView drew from the empty cart.
				ToastHelper.makeText(OrderSummaryActivity.this, errorResponse.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Despite its name, it only closes the progress dialog, and it leaves the dialog untouched
	 * when the activity is finishing. Nulling the field lets fetchOrder create a new dialog next
	 * time.
	 */
	private void showNotificationDialog() {
		// Dismiss the progress dialog unless the activity is finishing
		if (this.isFinishing()) {
			return;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Pulls the state, date, delivery numbers and order totals out of the response into fields. A
	 * missing orderState or orderID throws JSONException, which ends parsing at that point and is
	 * only printed.
	 */
	private void parseOrder(JSONObject data) {
		try {
			orderState = data.getString("orderState");
			dateOrdered = data.optString("date_ordered");

			// if orderdate is not null, and its locale is uk or ie, we should modify the date to dd MMMM yyyy
			if (!TextUtils.isEmpty(dateOrdered) && (AppStrings.isUK() || AppStrings.isIE())) {
				SimpleDateFormat formatterOrigin = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
				SimpleDateFormat formatterDes = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
				try {
					Date tempDate = formatterOrigin.parse(dateOrdered);
					dateOrdered = formatterDes.format(tempDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			boolean hasDeliveryNo = false;

			// A deliveryNo value takes priority over a deliveryNos array.
			if (!data.isNull("deliveryNo")) {
				deliveryNo = data.getString("deliveryNo");
				hasDeliveryNo = true;
			} else {
				if (!data.isNull("deliveryNos")) {
					JSONArray deliveryNosArray = data.getJSONArray("deliveryNos");
					for (int i = 0; i < deliveryNosArray.length(); i++) {
						String deliverNo = deliveryNosArray.getString(i);
						deliveryNos.add(deliverNo);
					}

					if (deliveryNosArray.length() == 1) {
						deliveryNo = deliveryNosArray.getString(0);
					}

					// hasDeliveryNo ends up false only when the array has entries; an empty array
					// or a missing key leaves it true.
					hasDeliveryNo = deliveryNosArray.length() > 0 ? false : true; // false when there are delivery numbers to track
				} else {
					hasDeliveryNo = true;
				}
			}

			// set up track shipment button.
			shipped = false;

			// && binds tighter than ||, so a Shipped order counts as shipped when deliveryNo is
			// non-empty or a non-empty deliveryNos array was read. A Shipped order with an empty
			// array and no deliveryNo stays unshipped.
			if (orderState.contains("Shipped")) {
				if (deliveryNo != null && deliveryNo.length() > 0 || hasDeliveryNo == false)
					shipped = true;
			}

			// order info
			orderId = data.getString("orderID");
			CartSummary.convertResponseToOrderInfo(data, cart);

            // Set pending items.
            try {
                // isPending becomes true when every item is complete, including when there are no
                // items, and false once any item is incomplete or the check throws.
                if(cart != null && cart.itemsByKey != null) {
                    boolean CartIsPending = true;
                    for (CartItem item : cart.itemsByKey.values()) {
                        if (!item.complete) {
                            CartIsPending = false;
                            break;
                        }
                    }
                    cart.isPending = CartIsPending;
                }
            }catch (Exception e) {
                e.printStackTrace();
                cart.isPending = false;
            }

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds one payment row, or returns null for a missing ptype. A positive amount is shown with
	 * a leading minus; a negative one is shown as its absolute value in red, with the refund text
	 * before the title; zero gets neither. Example: amount 12.5 gives a minus and the price of
	 * 12.5, and amount -4 gives the price of 4 in red.
	 */
	private LinearLayout buildPaymentMethodView(JSONObject payment) {
		// The value passes through float first, so it carries only float precision.
		double amount = (float) payment.optDouble("amount");

		String amount_str = (Double.compare(amount, 0) > 0) ? "-" : "";
		amount_str += AppStrings.getRegionPrice((float) Math.abs(amount));

		String ptypetxt = payment.optString("ptype");

		if (ptypetxt == null)
			return null;

		String title;
		// Credit cards append the last four digits without a trailing colon; every other title
		// ends in a colon, and unknown types use the raw ptype text.
		if (ptypetxt.equalsIgnoreCase("cc") || ptypetxt.equalsIgnoreCase("CC")) {
			String last4 = payment.optString("cc_last4");

			title = AppStrings.getString(R.string.TXT_CREDIT_CARD) + "*-" + last4;
		} else if (ptypetxt.equalsIgnoreCase("paypal") || ptypetxt.equalsIgnoreCase("OTCH"))
			title = AppStrings.getString(R.string.TXT_PAYPAL);
		else if (ptypetxt.equalsIgnoreCase("KlarnaAuth"))
			title = AppStrings.getString(R.string.TXT_KLARNA_TITLE) + ":";
		else if (ptypetxt.equalsIgnoreCase("elv"))
			title = AppStrings.getString(R.string.title_activity_elv) + ":";
		else if (ptypetxt.equalsIgnoreCase("cab"))
			title = AppStrings.getString(R.string.TXT_CLICKANDBUY) + ":";
		else if (ptypetxt.equalsIgnoreCase("applePay"))
			title = AppStrings.getString(R.string.TXT_APPLY_PAY) + ":";
		else if (ptypetxt.equalsIgnoreCase("androidPay"))
			title = AppStrings.getString(R.string.Android_Pay) + ":";
		else if (ptypetxt.equalsIgnoreCase("GPAY"))
			title = AppStrings.getString(R.string.Google_Pay) + ":";
		else if (ptypetxt.equalsIgnoreCase("IDEL"))
			title = AppStrings.getString(R.string.TXT_IDEAL) + ":";
		else if (ptypetxt.equalsIgnoreCase("BNCT"))
			title = AppStrings.getString(R.string.TXT_BANCONTACT) + ":";
		else if (ptypetxt.equalsIgnoreCase("P24"))
			title = AppStrings.getString(R.string.TXT_P24) + ":";
		else
			title = ptypetxt + ":";

		if (Double.compare(amount, 0) < 0)
			title = String.format("%s – %s", AppStrings.getString(R.string.TXT_REFUND_ORIGINAL), title);

		// Inflate your custom layout
		LinearLayout linearLayout = (LinearLayout) View.inflate(this, R.layout.activity_ordersummary_payment_method, null);
		if (dateView != null)
			dateView.setText(dateOrdered);

		((TextView) linearLayout.findViewById(R.id.cc_number_last4)).setText(title);
		((TextView) linearLayout.findViewById(R.id.cc_grand_total)).setText(amount_str);

		if (Double.compare(amount, 0) < 0) {
			((TextView) linearLayout.findViewById(R.id.cc_number_last4)).setTextColor(getResources().getColor(R.color.clrRed));
			((TextView) linearLayout.findViewById(R.id.cc_grand_total)).setTextColor(getResources().getColor(R.color.clrRed));
		}

		return linearLayout;
	}

	/**
	 * INVISIBLE keeps the space of the four wheel views, so hiding them does not shift the price
	 * rows.
	 */
	private void setWheelsVisible(boolean visible) {
		findViewById(R.id.wheelShipping).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.wheelTax).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.wheelDiscounttotal).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.wheelGrandtotal).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Rebuilds the whole screen from cart, orderJson and the parsed fields. The item list and
	 * payment rows are cleared first, and tracking buttons are added only for numbers that have
	 * none, so calling it again does not duplicate views.
	 */
	private void refreshView() {
		LinearLayout list_items_datail = (LinearLayout) findViewById(R.id.cart_items_datail);
		list_items_datail.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// FP orders with no groups list their items by key; every other order lists its groups.
		LinearLayout orderLayout = fpOrder && cart.groups.isEmpty() ? CartSummary.convertResponseToLinearLayout(this, cart.itemsByKey, true, false) : CartSummary.convertResponseToLinearLayout(this, cart.groups);

		if (orderLayout != null)
			list_items_datail.addView(orderLayout, params);

		orderIdView.setText(String.format(AppStrings.getString(R.string.strOrderSummaryFmt), orderId));

		setTextViewText(R.id.lblSubtotal, AppStrings.getRegionPrice(cart.subtotalWithoutCode));
		// Zero shipping, within a small tolerance, reads FREE in red unless the order was
		// cancelled. Otherwise the price is shown with the saved default colours, so an earlier
		// red is undone.
		if (Math.abs(cart.shippingCost) <= 0.0001F && !cancelledOrder) {
			setTextViewValue(R.id.lblShipping, getResources().getString(R.string.strFREE));
			((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
		} else {
			setTextViewValue(R.id.lblShipping, AppStrings.getRegionPrice(cart.shippingCost));
			((TextView) findViewById(R.id.lblShipping)).setTextColor(this.defaultTextColors);
		}

		// Tax is shown only for US and only when it is non-zero; elsewhere the row stays hidden
		// from onCreate.
		if (AppStrings.isUS()) {
			if (Float.compare(cart.tax, 0) == 0)
				taxLayout.setVisibility(View.GONE);
			else {
				taxLayout.setVisibility(View.VISIBLE);
				setTextViewValue(R.id.lblTax, AppStrings.getRegionPrice(cart.tax));
			}
		}

		if (!cart.hasCancelledItem) {
			// The discount excludes the shipping saving. Example: totalBeforeDiscount 30, total
			// 22, shippingWithoutCode 5 and shippingCost 0 give |30 - 22 - 5| = 3, shown with a
			// leading minus. No difference, a zero result or any cancelled item hides the row.
			if (Math.abs(cart.totalBeforeDiscount - cart.total) < 0.0001F)
				findViewById(R.id.layout_discount).setVisibility(View.GONE);
			else {
				float discountTotal = Math.abs(cart.totalBeforeDiscount - cart.total - (cart.shippingWithoutCode - cart.shippingCost));
				if (Math.abs(discountTotal) < 0.0001F)
					findViewById(R.id.layout_discount).setVisibility(View.GONE);
				else {
					findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.lblDiscounttotal)).setText(String.format("-\b%s", AppStrings.getRegionPrice(discountTotal)));
				}
			}
		} else {
			findViewById(R.id.layout_discount).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.lblGrandtotal)).setText(AppStrings.getRegionPrice(cart.total));

		// payment method section

		LinearLayout paymentMethodLayout = (LinearLayout) findViewById(R.id.payment_method_layout);
		paymentMethodLayout.removeAllViews();


		if (orderJson != null) {
			// Payments may be an object keyed by type or an array of objects carrying ptype. Both
			// paths skip gw and voucher entries and catch errors per entry, so one bad entry drops
			// only its own row.
			JSONObject payments = orderJson.optJSONObject("payments");
			if (payments != null) {
				Iterator<String> iterator = payments.keys();
				while (iterator.hasNext()) {
					try {
						String paymentKey = iterator.next();
						JSONObject payment = payments.getJSONObject(paymentKey);
						// do nothing for Google wallet
						if (paymentKey != null && (paymentKey.equalsIgnoreCase("gw") || paymentKey.equalsIgnoreCase("voucher")))
							continue;

						if (!payment.has("ptype")) // we need to manually hack the fake ptype key if it's not present, in android it's the same key in the dic.
							payment.put("ptype", paymentKey);

						double paymentAmount = payment.optDouble("amount");

						LinearLayout paymentMethodItemLayout = buildPaymentMethodView(payment);
						if (paymentMethodItemLayout != null) {
							LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lparams.gravity = Gravity.END;// android:layout_gravity="end"
							// The top margin is 15 raw pixels, not scaled by density.
							lparams.setMargins(0, 15, 0, 0); // set margin top
							paymentMethodItemLayout.setLayoutParams(lparams);
							paymentMethodLayout.addView(paymentMethodItemLayout);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			} else {
				JSONArray paymentsArray = orderJson.optJSONArray("payments");
				if (paymentsArray != null) {
					for (int i = 0; i < paymentsArray.length(); i++) {
						try {
							JSONObject payment = paymentsArray.getJSONObject(i);
							String paymentKey = payment.optString("ptype");
							// do nothing for Google wallet
							if (paymentKey != null && (paymentKey.equalsIgnoreCase("gw") || paymentKey.equalsIgnoreCase("voucher")))
								continue;
							double paymentAmount = payment.optDouble("amount");
							LinearLayout paymentMethodItemLayout = buildPaymentMethodView(payment);
							if (paymentMethodItemLayout != null) {
								LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lparams.gravity = Gravity.END;// android:layout_gravity="end"
								lparams.setMargins(0, 15, 0, 0); // set margin top
								paymentMethodItemLayout.setLayoutParams(lparams);
								paymentMethodLayout.addView(paymentMethodItemLayout);
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				}
			}

		}
		paymentMethodLayout.setVisibility(View.VISIBLE);


		// Replaces the title chosen in onCreate with the order date, which is null until the
		// response has been parsed.
		setTitle(dateOrdered);

		setTextViewValue(R.id.shipping_method_title, cart.shipping.shippingName);

		// Several delivery numbers swap the single tracking button for one button per number;
		// otherwise the single button, which uses deliveryNo, is shown.
		if (shipped && trackShipmentButton != null && !hideTrackButton) {

			int btnLen = deliveryNos.size();

			LinearLayout llBtnLayout = (LinearLayout) findViewById(R.id.deliver_bt_linearlayout);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			LinearLayout.LayoutParams trackBtnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in dp scaled by display density; at density 2 that is 20 px left and
			// right and 30 px top.
			trackBtnLP.leftMargin = (int) (10 * dm.density);
			trackBtnLP.rightMargin = (int) (10 * dm.density);
			trackBtnLP.topMargin = (int) (15 * dm.density);
			trackBtnLP.gravity = 1;

			if (btnLen > 1) {
				trackShipmentButton.setVisibility(View.GONE);

				for (int j = 0; j < btnLen; j++) {
					// Index j already has a button when j is below btnList's size, so only new
					// numbers get one.
					if (j + 1 <= btnList.size()) {
						continue;
					}

					if (llBtnLayout == null) {
						break;
					}

					Button button = new Button(this);

					button.setLayoutParams(trackBtnLP);
					button.setTextColor(Color.WHITE);
					button.setPadding((int) (10 * dm.density), 0, (int) (10 * dm.density), 0);

					button.setText(String.format("Track Package %s", String.valueOf(j + 1)));

					ViewCompat.setBackgroundTintList(button, ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color));
					llBtnLayout.addView(button);
					// The tag carries this button's delivery number, which its click handler reads
					// back.
					button.setTag(deliveryNos.get(j));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String trackShipmentUrl = ServerConfig.getTrackShipmentUrl((String) v.getTag(), orderId);

							Intent webviewIntent = new Intent(context, WebViewActivity.class);
							webviewIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Bundle bundle = new Bundle();
							bundle.putString("WebData", trackShipmentUrl);
							bundle.putString("Title", AppStrings.getString(R.string.TXT_TRACK_SHIPMENT));
							bundle.putBoolean("DoneActionBar", false);
							webviewIntent.putExtras(bundle);
							startActivity(webviewIntent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						}
					});

					btnList.add(button);
				}
			} else {
				trackShipmentButton.setVisibility(View.VISIBLE);
			}
		}

		if (orderJson != null && !orderJson.optString("album_id").isEmpty()) {
			if (reorderButton != null)
				reorderButton.setVisibility(View.GONE);
		} else {
			if (reorderButton != null)
				reorderButton.setVisibility(View.GONE);
		}

		// Forces a new layout pass after the many visibility and content changes above.
		rootLayout.requestLayout();
		rootLayout.invalidate();
	}

	private void setTextViewText(int viewId, String value) {
		((TextView) findViewById(viewId)).setText(value);
	}

	private void setTextViewValue(int viewId, String value) {
		((TextView) findViewById(viewId)).setText(value);
	}

	/**
	 * Shows the notification text from the intent at most once while the
	 * hasShownNotificationDialog preference stays set. needshowNotificationDialog defaults to
	 * true, and a missing notification_info shows nothing. The flag is written only after the
	 * dialog has been shown.
	 */
	private void showNotificationDialog(Intent in) {
		Bundle notifyInfo = in.getExtras();
		if (notifyInfo != null && !AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
			boolean needshowDialog = notifyInfo.getBoolean("needshowNotificationDialog", true);
			if (!needshowDialog)
				return;

			if (notifyInfo.containsKey("notification_info")) {
				String notifyText = notifyInfo.getString("notification_info");
				Logger.i(OrderSummaryActivity.class.getSimpleName(), "processNotification: " + notifyText);
				try {
					AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
					infoDialog.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(notifyText).setPositiveButton(R.string.TXT_OK, null);
					infoDialog.show();

					AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
