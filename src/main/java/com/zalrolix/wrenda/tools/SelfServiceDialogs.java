/*
 * Runs the self-service screens for a placed order: cancelling it, changing its address, adding a
 * gift message, editing its purchased books, showing server errors and opening the feedback
 * screens. One shared instance holds the state that these flows use: the open progress dialog, the
 * cart JSON from the last menu load and a counter of books handled in the current edit run. A book
 * edit runs in this order: loadSelfServiceMenu stores the cart, confirmEditBook shows a warning,
 * prepareBookEdit starts a heartbeat, handleExistingEdit checks for a local copy, and
 * processBooksForEdit rebuilds the books before handing off to SelfServiceCart. Server failures
 * from every network call go through processErrorMessage, which picks a dialog from the error code
 * and may delete the local book, return to the start screen or open feedback.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.freeprints.shippingaddress.ShippingAddressCallback;
import com.freeprints.shippingaddress.ShippingAddressListener;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.google.gson.reflect.TypeToken;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDSelfServiceErrorBroadCastReceiver;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendafr.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create alert dialogs for Self Service module.
 */

public class SelfServiceDialogs {
    /**
     * Created once when the class loads. Every caller reaches the fields below through this
     * object, so all flows share one progress dialog, one cart and one counter.
     */
    private static SelfServiceDialogs INSTANCE = new SelfServiceDialogs();
    private static final String TAG = "p";
    /**
     * Counts the books finished in the current processBooksForEdit run. The run starts the edit
     * when this equals the number of purchased books, so with 3 books the edit starts on the third
     * increment.
     */
    private int booksProcessed = 0;
    /**
     * Holds the one progress dialog this class tracks. showProgress replaces it and
     * dismissProgress clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the "cart" object from the last successful loadSelfServiceMenu, and
     * processBooksForEdit reads it. optJSONObject stores null when a response has no cart, so a
     * later load without one clears the cart from an earlier load.
     */
    private JSONObject cartJson;

    /**
     * With the constructor private, getInstance is the only way to reach the class.
     */
    private SelfServiceDialogs() {}

    public static SelfServiceDialogs getInstance() {
        return INSTANCE;
    }

    /**
     * Closes any visible dialog first so that the field never loses track of one still on screen.
     * ProgressDialog.show builds and displays the dialog in a single call.
     */
    private void showProgress(Context context, String title, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, title, message);
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing. Network callbacks call this
     * on both their success and error paths.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows a dialog with a single OK button that only closes it. A null activity is logged and no
     * dialog is shown.
     */
    public void showCannotReprintDialog(Activity activity, String title, String message) {
        if (activity == null) {
            Logger.e(TAG, "showCannotReprintDialog: context == null");
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * show alert dialog when a book can not be changed
     * @param errorJson json object
     */
    public void showUnableToChangeDialog(Activity activity, JSONObject errorJson, String newBookId, int pageId, String orderId) {
        String title = AppStrings.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE);
        String message;

        // pageId picks the message. cancelOrder passes 2 and changeAddress passes 3. Any other
        // value, such as 1 from prepareBookEdit or 0 from showReorderResult, gets the edit-book
        // text.
        if (pageId == 2) {
            message = AppStrings.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER);
        } else if (pageId == 3) {
            message = AppStrings.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS);
        } else {
            message = AppStrings.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK);
        }

        // This dialog can be cancelled. It never deletes the book, returns home or opens the email
        // form, so OK only closes it.
        showAlertDialog(activity, title, message, true, errorJson, newBookId, false, false, false, orderId);
    }

    private void showOrderErrorDialog(Activity activity, JSONObject errorResponseJson, String newBookId, String specificOrder) {
        // The OK button returns home only when the current screen is the design activity.
        // showServerErrorDialog can still override this with the server's is_need_back_home flag.
        boolean backHome = activity instanceof WDDesignPhotoBookActivity;
        showServerErrorDialog(activity, false, errorResponseJson, newBookId, false, false, backHome, specificOrder);
    }

    private void showOrderErrorDialogWithHome(Activity activity, JSONObject errorResponseJson, String newBookId, String specificOrder) {
        // Return to the start screen is requested here, but a false is_need_back_home flag in the
        // response still wins.
        boolean backHome = true;
        showServerErrorDialog(activity, false, errorResponseJson, newBookId, false, false, backHome, specificOrder);
    }

    // show alert dialog when the server returns an error code and message
    private void showServerErrorDialog(Activity activity, boolean isCancelable, JSONObject errorResponseJson, String bookID, boolean isNeedDeleteInProgress,
                                       boolean isNeedEmailForm, boolean isNeedBackHome, String orderID) {
        // optString gives empty text for missing keys. showAlertDialog then uses a default title
        // in place of an empty one, but shows an empty message as it is.
        String title = errorResponseJson.optString("title");
        String message = errorResponseJson.optString("message");
        // Flags in the server response take precedence. The caller's value is used only when the
        // key is absent.
        isNeedDeleteInProgress = errorResponseJson.optBoolean("is_need_delete_inprogress", isNeedDeleteInProgress);
        isNeedBackHome = errorResponseJson.optBoolean("is_need_back_home", isNeedBackHome);
        isNeedEmailForm = errorResponseJson.optBoolean("is_need_email_form", isNeedEmailForm);
        showAlertDialog(activity, title, message, isCancelable, errorResponseJson, bookID, isNeedDeleteInProgress, isNeedEmailForm, isNeedBackHome, orderID);
    }

    // Show the alert dialog
    private void showAlertDialog(final Activity activity, String title, String message, boolean isCancelable, final JSONObject errorResponseJson,
                                 final String newBookId, final boolean isNeedDeleteInProgress, final boolean isNeedEmailForm,
                                 final boolean isNeedBackHome, final String orderID) {
        // Without an activity there is nothing to attach the dialog to, so the call is only
        // logged.
        if (activity == null) {
            Logger.e(TAG, "showAlertDialog--->activity = null");
            return;
        }
        // This debug preference puts the numeric code in front of the message, or -100 when the
        // JSON has no "error". For example, error 21 with message "X" becomes "[Error 21] X". When
        // the preference is on, errorResponseJson must not be null.
        if (AppPreferences.instance().getBoolean("SelfServiceErrorCodeOption", false)) {
            int errorCode = errorResponseJson.optInt("error", -100);
            message = String.format(Locale.getDefault(), "[Error %d] %s",
                    errorCode, message);
        }
        // A missing or empty title falls back to a fixed string resource.
        if (TextUtils.isEmpty(title)) {
            title = AppStrings.getString(R.string.low_resolution_title);
        }
        // When isCancelable is false, back and outside taps do not close the dialog, so the
        // flagged actions can run only through OK.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the steps run in this order: delete the local book, return to the
                        // start screen, then open feedback. Any combination of the three can run.
                        dialog.dismiss();
                        if (isNeedDeleteInProgress) {
                            discardLocalBook(activity, newBookId);
                        }

                        if (isNeedBackHome) {
                            returnToStartScreen(activity);
                        }

                        if (isNeedEmailForm) {
                            startSelfServiceFeedback(activity, errorResponseJson, orderID);
                        }
                    }
                })
                .setCancelable(isCancelable)
                .create();
        alertDialog.show();
    }


    /**
     * Picks the reaction from the "error" code. 20 deletes the local book and shows an error
     * dialog that goes home only from the design screen. 19 deletes the book and goes home after
     * OK. 21 shows the unable-to-change dialog and is the only code that uses pageId. 17 deletes
     * the book and shows a dialog that cannot be cancelled, whose OK opens feedback. 22 deletes
     * the book and opens feedback with no dialog. Any other code gets a cancellable server dialog.
     * A null JSON is only logged.
     */
    public void processErrorMessage(Activity activity, JSONObject errJson, String newBookId, int pageId, String orderID) {
        // show alert dialog according to the error message and error code from JSON response
        if (errJson != null) {
            if (activity == null) {
                Logger.e(TAG, "processErrorMessage: activity = null");
                return;
            }
            // Stops here so that no dialog is built on an activity that is already closing.
            if (activity.isFinishing()) {
                Logger.e(TAG, "processErrorMessage: activity is finishing");
                return;
            }
            // optInt returns 0 when "error" is missing, so such a response reaches the final else
            // branch.
            if (errJson.optInt("error") == 20) {
                discardLocalBook(activity, newBookId);
                showOrderErrorDialog(activity, errJson, newBookId, orderID);
            } else if (errJson.optInt("error") == 19) {
                discardLocalBook(activity, newBookId);
                showOrderErrorDialogWithHome(activity, errJson, newBookId, orderID);
            } else if (errJson.optInt("error") == 21) {
                showUnableToChangeDialog(activity, errJson, newBookId, pageId, orderID);
            } else if (errJson.optInt("error") == 17) {
                discardLocalBook(activity, newBookId);
                showAlertDialog(activity, errJson.optString("title"), errJson.optString("message"), false, errJson, newBookId, false, true, false, orderID);
            } else if (errJson.optInt("error") == 22) {
                discardLocalBook(activity, newBookId);
                startSelfServiceFeedback(activity, errJson, orderID);
            } else {
                showServerErrorDialog(activity, true, errJson, newBookId, false, false, false, orderID);
            }
        } else {
            Logger.e(TAG, "processErrorMessage: error json = null");
        }
    }

    /**
     * Deletes only when the id is not null and the manager has a book with that id. Otherwise
     * storage is left as it is.
     */
    public void discardLocalBook(Activity activity, String newBookId) {
        // delete the local copy of the book if it exists
        if (newBookId != null && PhotoBookManager.getInstance().getBookById(newBookId) != null) {
            PhotoBookManager.getInstance().deleteBook(newBookId);
        }
    }

    // Start the self service feedback page for an order
    public void startOrderFeedback(Activity activity, boolean isFromService, String orderTag, String orderID, String specificOrder) {
        // Sends the self-service error broadcast before the feedback screen opens.
        activity.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION));

        // send feedback question screen if live-chat is disabled
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        if (DeveloperPreference.liveChatEnabled) {
            // send feedback init screen if live-chat is enabled
            intent.setClass(activity, FeedbackInitScreenActivity.class);
        }
        // Puts fixed extras on the intent: a title, priority "High", the order-change subject and
        // type "Other".
        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", AppStrings.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", isFromService);
        intent.putExtra("tag", orderTag);
        // orderID and specificOrder are added only when they are not empty, so in other cases the
        // extras are absent, not empty strings.
        if (!TextUtils.isEmpty(orderID) ) {
            intent.putExtra("orderID", orderID);
        }
        if (!TextUtils.isEmpty(specificOrder) ) {
            intent.putExtra("specificOrder", specificOrder);
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Starts the screen with request code 1011, so its result comes back to this activity's
        // onActivityResult with that code.
        activity.startActivityForResult(intent, 1011);
        // Uses a slide-down animation for the live-chat init screen and a fade for the question
        // screen.
        if (DeveloperPreference.liveChatEnabled) {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        } else {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Works like startOrderFeedback but adds no tag, order id or specific-order extras.
     */
    public void startFeedback(Activity activity, boolean isFromService) {
        activity.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION));

        // send feedback question screen if live-chat is disabled
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        if (DeveloperPreference.liveChatEnabled) {
            // send feedback init screen if live-chat is enabled
            intent.setClass(activity, FeedbackInitScreenActivity.class);
        }
        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", AppStrings.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", isFromService);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        if (DeveloperPreference.liveChatEnabled) {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        } else {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Puts only the fixed extras on the intent and always sets is_from_selfservice to true. The
     * error JSON and order id passed in are not added to the intent.
     */
    public void startSelfServiceFeedback(Activity activity, JSONObject errorJson, String orderID) {
        activity.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION));

        // send feedback question screen if live-chat is disabled
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        if (DeveloperPreference.liveChatEnabled) {
            // send feedback init screen if live-chat is enabled
            intent.setClass(activity, FeedbackInitScreenActivity.class);
        }
        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", AppStrings.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 1011);
        if (DeveloperPreference.liveChatEnabled) {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        } else {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Builds the carrier tracking URL through ServerConfig and opens it in WebViewActivity. The
     * extras go in a Bundle under the keys WebData, Title and DoneActionBar, with DoneActionBar
     * set to false.
     */
    public void openTrackingPage(Activity activity, String trackingNum, String carrier) {
        if (activity == null) {
            Logger.e(TAG, "toTrackingPage: error activity == null");
            return;
        }
        String url = ServerConfig.getTrackShipmentUrl(trackingNum, carrier);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        bundle.putString("WebData", url);
        bundle.putString("Title", AppStrings.getString(R.string.TXT_TRACK_SHIPMENT));
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Sets the static pendingHomeShow flag before starting the working start activity. With
     * FLAG_ACTIVITY_CLEAR_TOP, if that activity is already in the task, the activities above it
     * are finished. JUMP_TO_PAGE 0 is passed along.
     */
    public void returnToStartScreen(Activity activity) {
        // go back to the working start screen
        BaseStartActivity.pendingHomeShow = true;
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JUMP_TO_PAGE", 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
    }

    /**
     * Deletes the existing copy before loading, so the book is rebuilt from bookInfo under the
     * same id. If deleteBook or addPremadeBook throws, the exception is only printed and nothing reaches
     * the listener.
     */
    public void updateLocalBook(JSONObject bookInfo, String oldBookID, PhotoBook.PhotoBookListener listener) {
        try {
            // delete the book by ID and then reload it
            if (PhotoBookManager.getInstance().getBookById(oldBookID) != null) {
                PhotoBookManager.getInstance().deleteBook(oldBookID);
            }
            // Passes the old id so that the rebuilt book keeps the same id. The listener is handed
            // to the manager along with the book data.
            PhotoBookManager.getInstance().addPremadeBook(bookInfo, oldBookID, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the address picker. When the user picks an address, the picker is closed and
     * changeAddress runs with that address id. getListener returns null, and the update callback
     * has an empty body.
     */
    public void selectShippingAddress(final Activity activity, final String orderId, final String orderTag) {
        ShippingAddressManager.getInstance().selectAddress(activity, true, new ShippingAddressCallback() {
            @Override
            public ShippingAddressListener getListener() {
                return null;
            }

            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                ShippingAddressManager.getInstance().dismiss(activity);
                changeAddress(activity, orderId, shippingAddress.id);
            }

            @Override
            public void onAddressUpdated(ShippingAddress shippingAddress) {

            }
        });
    }

    /**
     * With a null or empty menu list, this goes straight to the cancel confirmation. Otherwise the
     * user can edit the order, cancel it anyway, or close the dialog.
     */
    public void showCancelOrderOptions(Activity activity, List<SelfServiceMenuInfo> selfServiceMenuInfoList, boolean
            isSelfEditRequest, WDOrder.PurchasedBook book, String orderId, WDOrder.PurchasedBook[] books,
                                       int listCount, boolean isPrinted, boolean isCancelable) {
        if (selfServiceMenuInfoList == null || selfServiceMenuInfoList.size() <= 0) {
            confirmCancelOrder(activity, orderId, listCount, isCancelable, isPrinted);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.TXT_CANCEL_ORDER)
                .setMessage(R.string.TXT_ORDER_CAN_EDIT)
                .setNegativeButton(R.string.TXT_EDIT_ORDER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses the first menu entry whose sub-page has a non-empty list, built
                        // from the first item of that list. The return after confirmEditBook means
                        // at most one edit starts. If no entry qualifies, the button only closes
                        // the dialog, because AlertDialog buttons dismiss it on their own.
                        for (int j = 0; j < selfServiceMenuInfoList.size(); j ++) {
                            if (selfServiceMenuInfoList.get(j).getSub_page() == null
                                    || selfServiceMenuInfoList.get(j).getSub_page().getList() == null
                                    || selfServiceMenuInfoList.get(j).getSub_page().getList().isEmpty()) {
                                continue;
                            }

                            SelfServiceMenuInfo.SubPageBean.ListItemBean itemBean = selfServiceMenuInfoList.get(j).getSub_page().getList().get(0);

                            // Builds a menu entry from the sub-page item, with null in place of a
                            // sub-page.
                            SelfServiceMenuInfo selfServiceMenuInfo = new SelfServiceMenuInfo(
                                    itemBean.getId(),
                                    itemBean.getOption_title(),
                                    itemBean.getTarget_screen(),
                                    null,
                                    itemBean.getOption_type(),
                                    itemBean.getClient_param()
                            );
                            SelfEditParam selfEditParam = new SelfEditParam(
                                    selfServiceMenuInfo,
                                    book,
                                    books,
                                    orderId,
                                    null,
                                    isSelfEditRequest,
                                    true);

                            SelfServiceDialogs.getInstance().confirmEditBook(activity, selfEditParam);

                            return;
                        }
                    }
                })
                .setNeutralButton(R.string.TXT_CANCEL_IT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses the same cancel path, with the same flags, as the empty-menu case
                        // above.
                        confirmCancelOrder(activity, orderId, listCount, isCancelable, isPrinted);
                    }
                })
                .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * OK only closes the dialog. Contact us closes it and opens self-service feedback.
     */
    public void showMixedOrderCancelDialog(Activity activity, String orderID) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER)
                .setNegativeButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getInstance().startSelfServiceFeedback(activity, null, orderID);
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * The button labels depend on the order type. FPOrder gets "No thanks"/OK and other orders get
     * OK/"Contact us". The positive button opens feedback whatever its label.
     */
    public void showCancelMixedOrderDialog(Activity activity, BaseOrder baseOrder) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER)
                .setNegativeButton((baseOrder instanceof FPOrder) ? R.string.BTN_NO_THANKS : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton((baseOrder instanceof FPOrder) ? R.string.TXT_OK : R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getInstance().startSelfServiceFeedback(activity, null, baseOrder.getOrderId());
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * Passes orderId and listCount as extras to the cancel-question screen.
     */
    public void openCancelOrderQuestion(Activity activity, String orderID, int listCount) {
        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
        intent.putExtra("orderId", orderID);
        intent.putExtra("listCount", listCount);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * isPrinted is checked first. A printed order always gets the cannot-cancel dialog, even when
     * isCancelable is true. Otherwise a cancellable order gets a confirmation that leads to the
     * question screen, and any other order gets the mixed-order dialog.
     */
    private void confirmCancelOrder(Activity activity, String orderId, int listCount, boolean isCancelable, boolean isPrinted) {
        if (isPrinted) {
            showCannotCancelDialog(activity, orderId);
            return;
        }

        if (isCancelable) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.TXT_ARE_YOU_SURE)
                    .setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            openCancelOrderQuestion(activity, orderId, listCount);
                        }
                    })
                    .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();

        } else {
            showMixedOrderCancelDialog(activity, orderId);
        }
    }

    /**
     * Contact us opens self-service feedback for the order, and OK only closes the dialog. A null
     * activity is logged and no dialog is shown.
     */
    public void showCannotCancelDialog(Activity activity, String orderId) {
        if (activity == null) {
            Logger.e(TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.SS_CANNOT_CANCEL)
                .setMessage(R.string.SS_CANNOT_CANCEL_BODY)
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getInstance().startSelfServiceFeedback(activity, null, orderId);
                    }
                })
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * Shows progress and then calls the cancel API. When the response has "result" true, it opens
     * the confirmation screen. Every other outcome goes to processErrorMessage with pageId 2.
     * orderId is passed in the book-id slot, so discardLocalBook deletes only a local book with
     * that id, and orderTag is passed as the order id.
     */
    public void cancelOrder(final Activity activity, final String orderId, final int listCount, final String reason,
                            final String orderTag, final String note) {
        showProgress(activity, AppStrings.getString(R.string.TXT_CANCEL_ORDER),
                AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));

        WrendaApiClient.JsonCallback callback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                dismissProgress();
                Logger.d(TAG, "cancel order onSuccess: " + responseObject);
                if (responseObject != null && responseObject.optBoolean("result")) {
                    if (activity == null) {
                        Logger.e(TAG, "onSuccess: activity == null");
                        return;
                    }

                    CartSummary orderSummary = new CartSummary();
                    // Fills a CartSummary from the response, and the summary goes to the
                    // confirmation screen as an extra.
                    CartSummary.convertResponseToOrderInfo(responseObject, orderSummary);
                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    // Adding the object to "" turns it into its JSON text, which is the form that
                    // can go into an Intent extra.
                    intent.putExtra("orderInfo", "" + responseObject);
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("from", "cancel");

                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    // reset the last order number when at most one order was listed
                    if (listCount <= 1) {
                        // Runs only when listCount is 0 or 1.
                        AccountManager.setLastOrderNo();
                    }
                } else {
                    // A null response also reaches this call, and processErrorMessage only logs
                    // it.
                    processErrorMessage(activity, responseObject, orderId, 2, orderTag);
                }
            }

            @Override
            public void onError(JSONObject errorObject) {
                dismissProgress();
                processErrorMessage(activity, errorObject, orderId, 2, orderTag);
                Logger.d(TAG, "cancel order onFailed: " + errorObject);
            }
        };

        // The callbacks run later, and the progress dialog stays up until one of them dismisses
        // it.
        WrendaApiClient.getsInstance().cancelOrder(orderId, reason, note, callback);
    }

    // remove all online books except the last book
    public void clearOldBooks() {
        ArrayList<PhotoBook> bookArray = PhotoBookManager.getInstance().getOnlineBooks();
        if (bookArray != null && !bookArray.isEmpty()) {
            for (PhotoBook photoBook : bookArray) {
                if (photoBook == null) {
                    continue;
                }
                // delete books without an ID or with an ID other than the last book's
                String lastBookId = AppPreferences.instance().getString("last_book_id", null);
                if (TextUtils.isEmpty(photoBook.getBookId()) || !photoBook.getBookId().equalsIgnoreCase(lastBookId)) {
                    PhotoBookManager.getInstance().deleteBook(photoBook.getBookId());
                }
            }
        }
    }

    /**
     * Returns true when a book that is not hidden has the id, compared ignoring case. An empty id,
     * or no shown books, gives false.
     */
    public boolean isBookShownInProgress(String bookID) {
        boolean isInProgressBook = false;

        if (TextUtils.isEmpty(bookID)) {
            Logger.e(TAG, "isSelfServiceBookShownInProgress--->bookID==null!");
            return false;
        }

        ArrayList<PhotoBook> shownPhotoBooks = PhotoBookManager.getInstance().getBooksByHidden(false);
        if (shownPhotoBooks == null || shownPhotoBooks.isEmpty()) {
            return false;
        }

        for (PhotoBook book : shownPhotoBooks) {
            if (book.getBookId().equalsIgnoreCase(bookID)) {
                isInProgressBook = true;
                break;
            }
        }

        return isInProgressBook;
    }

    /**
     * On success, this marks the address as selected in the address book and converts the response
     * with the self-service converter. It then opens the confirmation screen with addressId and
     * from set to "changeAddress". Errors use pageId 3 with a null book id, so no local book is
     * deleted.
     */
    public void changeAddress(final Activity activity, final String orderId, final String shippingAddressId) {
        showProgress(activity, "", AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        WrendaApiClient.JsonCallback callback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                dismissProgress();
                Logger.d(TAG, "onSuccess: " + responseObject);
                if (responseObject != null && responseObject.optBoolean("result")) {
                    AccountManager.getAddressBook().selectAddress(shippingAddressId);
                    CartSummary orderSummary = new CartSummary();
                    CartSummary.selfServiceConvertResponseToOrderInfo(responseObject, orderSummary);
                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", "" + responseObject);
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("addressId", shippingAddressId);
                    intent.putExtra("from", "changeAddress");

                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    // A null success response is dropped without a dialog, while the error path
                    // passes null on to be logged.
                    if (responseObject != null) {
                        getInstance().processErrorMessage(activity, responseObject, null, 3, orderId);
                    }
                }
            }

            @Override
            public void onError(JSONObject errorObject) {
                dismissProgress();
                getInstance().processErrorMessage(activity, errorObject, null, 3, orderId);
            }
        };

        WrendaApiClient.getsInstance().changeOrderAddress(orderId, shippingAddressId, callback);
    }

    /**
     * Sends the gift message through addGiftMessage. On success it shows the server's message in a
     * dialog that cannot be cancelled, and its OK returns to the start screen. Failures use pageId
     * 0, which gets the edit-book text for error 21.
     */
    public void showReorderResult(final Activity activity, final String orderId, String title, String headline, String body) {
        showProgress(activity, "", AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        WrendaApiClient.JsonCallback callback = new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                dismissProgress();
                Logger.d(TAG, "onSuccess: " + responseObject);
                if (responseObject != null && responseObject.optBoolean("result")) {
                    new AlertDialog.Builder(activity)
                            .setMessage(responseObject.optString("message"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.TXT_OK, (dialog, which) -> onOkClicked(activity, dialog,
                                    which))
                            .create().show();
                } else {
                    if (responseObject != null) {
                        getInstance().processErrorMessage(activity, responseObject, null, 0, orderId);
                    }
                }
            }

            private void onOkClicked(Activity activity, DialogInterface dialog, int which) {
                dialog.dismiss();
                returnToStartScreen(activity);
            }

            @Override
            public void onError(JSONObject errorObject) {
                dismissProgress();
                getInstance().processErrorMessage(activity, errorObject, null, 0, orderId);
            }
        };

        WrendaApiClient.getsInstance().addGiftMessage(orderId, title, headline, body, callback);
    }

    /**
     * Gives the same confirmation as confirmCancelOrder, but the question screen gets only
     * orderId, with no listCount.
     */
    public void showCancelOrderConfirm(final Activity activity, final String orderID) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.TXT_ARE_YOU_SURE)
                .setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
                        intent.putExtra("orderId", orderID);

                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * True when the product code names one of the book products this app makes (a PrintType's
     * code, ignoring case). An empty code is not supported. Online and premade books of other
     * products are stored hidden.
     */
    public boolean isSupported(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        for (PhotoBook.PrintType type : PhotoBook.PrintType.values()) {
            if (productId.equalsIgnoreCase(type.getProductCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty or null locale counts as the default. Any other value must match the app's locale
     * string, ignoring case, so null gives true and a different tag gives false.
     */
    public boolean isDefaultLocale(String localeParam) {
        return TextUtils.isEmpty(localeParam) || localeParam.equalsIgnoreCase(AppStrings.getLocaleString());
    }

    /**
     * The edit flows show this dialog when a book's locale is not the app's default.
     */
    private void showOrderShippedDialog(Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.DLG_TITLE_REORDER_EDIT_OK)
                .setMessage(R.string.TXT_ORDER_HAS_SHIPPED)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        alertDialog.show();
    }

    /**
     * Loads each entry under "reorderBook" as an online book and returns the locale of the first
     * one that loads. It returns null when none loads or when reading an entry throws
     * JSONException.
     */
    public String extractReorderBookId(JSONObject responseObject) {
        try {
            JSONObject newBooks = responseObject.optJSONObject("reorderBook");
            Iterator<String> it = newBooks.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject bookObj = (JSONObject) newBooks.get(key);
                PhotoBook newBook = PhotoBook.loadWithOnlineJSON(bookObj, false, true, null);
                if (newBook != null) {
                    return newBook.getLocale();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shows progress and then fetches the order. On success, the listener always gets a list,
     * empty when "pss_list" is missing or cannot be read. On error, the server message is shown as
     * a toast and the listener is not called.
     */
    public void loadSelfServiceMenu(final Context context, final String orderId, String orderTag, final MenuLoadListener loadListener) {
        showProgress(context, AppStrings.getString(R.string.TXT_GETTING_HISTORY),
                AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        WrendaApiClient.JsonCallback callback = new WrendaApiClient.JsonCallback() {

            @Override
            public void onSuccess(JSONObject responseObject) {
                dismissProgress();
                List<SelfServiceMenuInfo> menuInfoList = new ArrayList<>();
                try {
                    // Stores the cart before the list is parsed, so it is kept even when the parse
                    // throws. processBooksForEdit depends on this field.
                    cartJson = responseObject.optJSONObject("cart");
                    if (responseObject.has("pss_list") && responseObject.optJSONArray("pss_list") != null) {
                        // The anonymous TypeToken subclass keeps the List<SelfServiceMenuInfo>
                        // element type so that Gson can build typed entries.
                        Type type = new TypeToken<List<SelfServiceMenuInfo>>() {
                        }.getType();
                        List<SelfServiceMenuInfo> data =
                                GsonHelper.getGsonInstance().fromJson(responseObject.getJSONArray("pss_list").toString(), type);
                        if (data != null) {
                            menuInfoList.addAll(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                loadListener.onMenuLoaded(menuInfoList, responseObject);
            }

            @Override
            public void onError(JSONObject errorObject) {
                dismissProgress();
                if (errorObject == null) {
                    return;
                }

                ToastHelper.makeText(context, errorObject.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
            }
        };

        WrendaApiClient.getsInstance().getOrder(orderId, orderTag, callback);
    }

    public void confirmEditBook(final Activity activity, final SelfEditParam selfEditParam) {
        // When the album is not ready, the user sees an information dialog and the edit does not
        // start.
        if (!selfEditParam.isAlbumReady()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                    .setMessage(R.string.DLG_MSG_GENERATE_EDIT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .create().show();

            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.TXT_EDIT_PHOTO_BOOK)
                .setMessage(R.string.TXT_DELAY_WARNING_MSG)
                .setNegativeButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        prepareBookEdit(activity, selfEditParam);
                    }
                })
                .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The progress dialog stays up through onError (the heartbeat held). onSuccess (the heartbeat
     * refused) uses pageId 1 and passes the book id, so error codes 20, 19, 17 and 22 delete the
     * local copy.
     */
    private void prepareBookEdit(final Activity activity, final SelfEditParam selfEditParam) {
        showProgress(activity,null,AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        HeartBeatUtils.INSTANCE.start(selfEditParam.getBook().getId(), new HeartBeatUtils.HeartBeatListener() {
            @Override
            public void onError(JSONObject errJson) {
                // The progress dialog from prepareBookEdit is still showing when this is called.
                handleExistingEdit(activity, selfEditParam);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                dismissProgress();
                processErrorMessage(activity, jsonObject, selfEditParam.getBook().getId(), 1, selfEditParam.getOrderId());
            }
        });
    }

    /**
     * With no local copy, or a copy that is not shown, every book is rebuilt while progress stays
     * up. Otherwise progress is dismissed. A copy with another locale gets the shipped dialog, and
     * in every other case the flow either asks whether to continue or start over, or rebuilds.
     */
    private void handleExistingEdit(final Activity activity, final SelfEditParam selfEditParam) {
        PhotoBook inProgressBook = PhotoBookManager.getInstance().getBookById(selfEditParam.getBook().getId());
        if (inProgressBook == null || !isBookShownInProgress(selfEditParam.getBook().getId())) {
            processBooksForEdit(activity, selfEditParam, false);
            return;
        }
        dismissProgress();
        if (!isDefaultLocale(inProgressBook.getLocale())) {
            showOrderShippedDialog(activity);
            return;
        }

        // The prompt appears only when the chosen option's id matches the menu id stored on the
        // in-progress book and its option type is anything other than "checkout". A checkout
        // option with the same id goes straight to the rebuild.
        if (selfEditParam.getSelfServiceMenuInfo().getId().equals(inProgressBook.getSelfServiceMenuId())
                && !"checkout".equals(selfEditParam.getSelfServiceMenuInfo().getOption_type())) {
            // the same option was edited before: ask whether to continue or start over
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.TXT_CONTINUE_EDIT)
                    .setMessage(R.string.TXT_BOOK_ALREADY_EDITED)
                    .setNegativeButton(R.string.TXT_MAKE_CHANGE_CONTINUE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue keeps the in-progress book: it is cached, marked as
                            // self-service, given the purchased cover as its preview and saved.
                            // isEditing true then makes the rebuild skip this book. No progress
                            // dialog is shown on this path.
                            SelfServiceCart.INSTANCE.closeOtherBooks(selfEditParam, true);
                            PhotoBookManager.getInstance().cacheBook(inProgressBook);
                            inProgressBook.setSelfService(true);
                            inProgressBook.setPreviewUrl(selfEditParam.getBook().getCover());
                            inProgressBook.saveToStorage();
                            processBooksForEdit(activity, selfEditParam, true);
                        }
                    })
                    .setNeutralButton(R.string.TXT_MAKE_CHANGE_START_OVER, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Progress is shown again because it was dismissed before this dialog
                            // appeared. Then every book is rebuilt from the cart.
                            SelfServiceCart.INSTANCE.closeOtherBooks(selfEditParam, false);
                            showProgress(activity, null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            processBooksForEdit(activity, selfEditParam, false);
                        }
                    })
                    .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else{
            // Closes the other books, shows progress and rebuilds every book.
            SelfServiceCart.INSTANCE.closeOtherBooks(selfEditParam, false);
            showProgress(activity, null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            processBooksForEdit(activity, selfEditParam, false);
        }
    }

    /**
     * Loads the stored cart into SelfServiceCart and then handles each purchased book. The edited
     * book is counted at once when isEditing is true, and every other book is rebuilt from the
     * cart's "photobooks" entry. For example, with 3 books, isEditing true and the second one
     * edited, the count is 1 at once, then 2 and 3 after two onReady calls, and at 3 the edit
     * starts.
     */
    private void processBooksForEdit(final Activity activity, final SelfEditParam selfEditParam, final boolean isEditing) {
        // The counter is a shared field, so it must start from zero on each run.
        booksProcessed = 0;
        try {
            // Without a stored cart, this returns before anything is loaded and the edit does not
            // start.
            if (cartJson == null) {
                return;
            }
            SelfServiceCart.INSTANCE.loadCart(cartJson);
            final JSONObject books = cartJson.optJSONObject("photobooks");
            final WDOrder.PurchasedBook[] purchasedBooks = selfEditParam.getBooks();
            for (int i = 0; i < purchasedBooks.length; i++) {
                final String bookId = purchasedBooks[i].getId();
                if (isEditing && bookId.equals(selfEditParam.getBook().getId())) {
                    booksProcessed++;
                    // last books to process and after that will start selfservice edit.
                    if (booksProcessed == purchasedBooks.length) {
                        SelfServiceCart.INSTANCE.startSelfEdit(activity, selfEditParam);
                    }
                } else {
                    final int index = i;
                    // books.get throws JSONException when the id has no entry in "photobooks". The
                    // catch below then dismisses progress, and books earlier in the loop have
                    // already been passed to updateLocalBook.
                    updateLocalBook((JSONObject) books.get(purchasedBooks[i].getId()), bookId, new PhotoBook.PhotoBookListener() {
                        @Override
                        public void onReady(PhotoBook photoBook) {
                            // Every onReady dismisses progress, so the dialog closes when the
                            // first book is ready.
                            dismissProgress();
                            try {
                                final PhotoBook book = PhotoBookManager.getInstance().getBookById(bookId);
                                // A book with another locale shows the shipped dialog and returns
                                // without being counted, so the count never reaches the total and
                                // the edit does not start.
                                if (!isDefaultLocale(book.getLocale())) {
                                    showOrderShippedDialog(activity);
                                    return;
                                }
                                FoilChecker.checkBookFoil(photoBook);
                                book.setPreviewUrl(purchasedBooks[index].getCover());
                                book.saveToStorage();
                                // Of the rebuilt books, only the one chosen for editing is cached.
                                if (book.getBookId().equals(selfEditParam.getBook().getId())) {
                                    PhotoBookManager.getInstance().cacheBook(book);
                                }
                                booksProcessed++;
                                // last books to process and after that will start selfservice edit.
                                if (booksProcessed == purchasedBooks.length) {
                                    SelfServiceCart.INSTANCE.startSelfEdit(activity, selfEditParam);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgress();
        }
    }

    /**
     * Called only when the menu load succeeds, with the parsed entries, possibly none, and the raw
     * response.
     */
    public interface MenuLoadListener {
        void onMenuLoaded(List<SelfServiceMenuInfo> menuInfoList, JSONObject response);
    }
}
