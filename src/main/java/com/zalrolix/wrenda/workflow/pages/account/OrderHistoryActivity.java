/*
 * Shows the signed-in user's past orders as a list and opens OrderSummaryActivity for the tapped
 * order. onCreate starts loadOrders once the list view is found. loadOrders shows a progress
 * dialog and requests history from WrendaApiClient with three status strings. The success callback
 * passes the orders array to showOrders, which closes the dialog and installs an adapter holding
 * the orders in reverse order. The error callback closes the dialog and toasts the server message.
 * onCreate also checks for a notification message in its intent, shows it in a dialog, and records
 * that it was shown.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryActivity extends FBYActivity {

    /**
     * Set to this in onCreate; the progress dialog and the adapter's inflater are built from it.
     */
    private Context context;

    private ListView listView;
    /**
     * Stays null until showOrders runs; openOrderSummary reads its orders.
     */
    private OrderHistoryAdapter adapter;

    private AsyncTask<Void, Void, Void> loadTask = null;
    private ProgressDialog progressDialog;

    /**
     * Attached only in showOrders, so rows become tappable once data has arrived.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            openOrderSummary((ListView) parent, view, position, id);
        }
    };

    // opens the summary of the order whose id arrives as the message object
    private Handler orderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Intent intent = new Intent(OrderHistoryActivity.this, OrderSummaryActivity.class);
            intent.putExtra("orderId", (String) message.obj);
            startActivity(intent);
        }
    };

    @Override
    protected void refreshUi() {

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;

            setContentView(R.layout.fbyorderhistory_activity);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.b(true); // show "<-"
            }

            actionBar.c(R.string.TXT_MY_BOOKS);

            listView = (ListView) findViewById(R.id.account_order_history_ListView);
            // The load starts only when the layout has the list view.
            if(listView != null) {
                loadOrders();
            }
        } catch (Exception e) {
            // Any setup exception is reported to analytics, and the notification check below still
            // runs.
            PhotobookLogger.sendExceptionToGA(e);
        }
        // This runs outside the try block, after the load has been started.
        handleNotificationIntent(getIntent());
    }
    
    private void handleNotificationIntent(Intent intent) {
        Bundle notificationExtra = intent.getExtras();
        // Only intents carrying the notification_info extra show the dialog.
        if (notificationExtra != null && notificationExtra.containsKey("notification_info")) {
            String message = notificationExtra.getString("notification_info");
            Logger.i("GCMIntentService", "processNotification: " + message);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
            .setMessage(message)
            .setPositiveButton(R.string.TXT_OK, null);
            alert.show();
            // The flag is stored after the dialog is shown.
            AppPreferences.instance().putBoolean("hasShownNotificationDialog",true);
        }
    }

    protected void openOrderSummary(ListView parent, View view, final int position, long id) {
        try {
            // The adapter's array is already reversed, so position matches the displayed row
            // directly; a bad position or cast is reported to analytics.
            JSONObject order = (JSONObject)this.adapter.orders.get(position);
            Intent intent    = new Intent(this,OrderSummaryActivity.class);
            // optString gives an empty string when the order has no id.
            intent.putExtra("orderId",order.optString("id"));
            startActivity(intent);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(context, "Account-OrderHistory");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the activity; every item returns true as consumed.
            finish();
        }

        return true;
    }

    private void loadOrders() {
        // The dialog is shown before the request and dismissed in showOrders or onError.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        // These three status strings go with the request, together with the account email and an
        // empty string.
        ArrayList<String> orderStatuses = new ArrayList<>();
        orderStatuses.add("Not Late");
        orderStatuses.add("Late");
        orderStatuses.add("Very Late");

        // The request is made only for a logged-in account.
        if (AccountManager.hasLogin()) {
            WrendaApiClient.getsInstance().orderHistory(AccountManager.getEmail(), "", orderStatuses, new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // optJSONArray returns null when the key is missing or is not an array; the
                    // adapter then holds an empty list.
                    JSONArray orders = json.optJSONArray("orders");
                    showOrders(orders);
                }

                @Override
                public void onError(JSONObject json) {
                    // The dialog is closed only while the activity is still running.
                    if (!isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    String message = json.optString(HttpHelper.MESSAGE_KEY);
                    ToastHelper.makeText(OrderHistoryActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showOrders(JSONArray orders) {
        // When the activity is finishing, neither the dialog nor the list is touched.
        if (isFinishing()) {
            return;
        }

        progressDialog.dismiss();
        progressDialog = null;

        listView.setOnItemClickListener(itemClickListener);
        // A new adapter replaces any earlier one on each load.
        adapter = new OrderHistoryAdapter(orders);
        listView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);
        }
        catch(Exception e){
            PhotobookLogger.error(e.toString());
        }
    }
    
    /**
     * Serves rows from a reversed copy of the server's orders, showing each order's date and id.
     */
    class OrderHistoryAdapter implements ListAdapter {

        private LayoutInflater inflater = null;
        private JSONArray orders = null;
        
        public OrderHistoryAdapter(JSONArray orders) {
            inflater = LayoutInflater.from(context);

            // The copy is created even for null or empty input, so this adapter's orders field is
            // non-null after construction.
            this.orders = new JSONArray();
            if (orders != null && orders.length() > 0) {
                // reverse orders
                int n = orders.length()-1;
                // For example, with input [A, B, C], n is 2 and i runs 0 to 2, so C, B, A are
                // added. An entry that is not an object is printed and skipped, which shortens the
                // list.
                for (int i = 0; i < orders.length(); i++) {
                    try {
                        this.orders.put(orders.getJSONObject(n-i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            if (orders == null) {
                return 0;
            }

            return orders.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the order; callers read the orders array directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused, and only a null view is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.account_order_history_cell, parent, false);
            }

            try {
                // The date must be a String; the id is formatted, so id 1234 becomes "(#1234)". A
                // missing key throws JSONException, which is only printed.
                JSONObject order = (JSONObject) this.orders.get(position);
                ((TextView) view.findViewById(R.id.order_history_time)).setText((String) order.get("date_ordered"));
                ((TextView) view.findViewById(R.id.order_history_orderid)).setText(String.format(Locale.getDefault(), "(#%s)", order.get("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
