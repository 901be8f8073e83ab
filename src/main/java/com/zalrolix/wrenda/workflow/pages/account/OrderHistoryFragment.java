/*
 * Fragment version of the order history screen, fetching the account's orders again on every
 * resume. onResume hides the list and calls loadOrders. loadOrders shows a progress dialog and
 * requests history with three status strings. Both callbacks go to showOrders, the error callback
 * with null, which closes the dialog, installs an adapter over the array in server order and shows
 * the list again. Tapping a row opens OrderSummaryActivity for that order. A notification message
 * in the fragment arguments is shown in a dialog when the view is created.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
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

public class OrderHistoryFragment extends FBYBaseFragment {

    /**
     * Set from getActivity in onCreateView and used for the inflater, dialogs and intents.
     */
    private Context context;

    private ListView listView;
    private OrderHistoryFragmentAdapter adapter;

    private AsyncTask<Void, Void, Void> loadTask = null;
    private ProgressDialog progressDialog;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            openOrderSummary((ListView) parent, view, position, id);
        }
    };

    @Override
    protected void refreshFragmentUi() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as OrderHistoryActivity.
        View view = inflater.inflate(R.layout.fbyorderhistory_activity,container, false);
        context = getActivity();
        listView = (ListView) view.findViewById(R.id.account_order_history_ListView);
        // Turns on the options menu callback, which clears the menu.
        setHasOptionsMenu(true);
        handleNotificationArgs(getArguments());
        return view;
    }
    
    private void handleNotificationArgs(Bundle notificationExtra) {
        if (notificationExtra != null && notificationExtra.containsKey("notification_info")) {
            String message = notificationExtra.getString("notification_info");
            Logger.i("GCMIntentService", "processNotification: " + message);
            // This relies on context, which was set just before in onCreateView.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                    .setMessage(message)
                    .setPositiveButton(R.string.TXT_OK, null);
            alert.show();
            AppPreferences.instance().putBoolean("hasShownNotificationDialog",true);
        }
    }
    
    protected void openOrderSummary(ListView parent, View view, final int position, long id) {
        try {
            // The adapter keeps server order, so position indexes the array directly.
            JSONObject order = (JSONObject)this.adapter.orders.get(position);
            Intent intent    = new Intent(context,OrderSummaryActivity.class);
            intent.putExtra("orderId",order.optString("id"));
            startActivity(intent);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        try {
            if (listView != null) {
                // Each resume hides the list and reloads, so returning from an order summary
                // fetches the history again.
                listView.setVisibility(View.INVISIBLE);
                loadOrders();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            try {
                loadTask.cancel(true);
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }

        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item, including any the host activity added, so this fragment shows no menu
        // items.
        menu.clear();
    }

    private void loadOrders() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        ArrayList<String> orderStatuses = new ArrayList<>();
        orderStatuses.add("Not Late");
        orderStatuses.add("Late");
        orderStatuses.add("Very Late");

        // Unlike the activity, this makes no login check; the request uses whatever email
        // AccountManager returns.
        WrendaApiClient.getsInstance().orderHistory(AccountManager.getEmail(), "", orderStatuses, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray orders = json.optJSONArray("orders");
                showOrders(orders);
            }

            @Override
            public void onError(JSONObject json) {
                String message = json.optString(HttpHelper.MESSAGE_KEY);
                // Passing null still closes the dialog and shows an empty, visible list before the
                // toast.
                showOrders(null);
                ToastHelper.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        if (loadTask != null) {
            try {
                loadTask.cancel(true);
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
    }

    private void showOrders(JSONArray orders) {
        // When the fragment is not visible, the dialog and the hidden list are left as they are.
        if (!isVisible()) {
            return;
        }

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Cleared even when the dialog was not showing, so the next load starts a new one.
            progressDialog = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            listView.setOnItemClickListener(itemClickListener);
            adapter = new OrderHistoryFragmentAdapter(orders);
            listView.setAdapter(adapter);
            // Shows the list that onResume hid.
            listView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    class OrderHistoryFragmentAdapter implements ListAdapter {

        private LayoutInflater inflater = null;
        private JSONArray orders = null;
        
        public OrderHistoryFragmentAdapter(JSONArray orders) {
            inflater = LayoutInflater.from(context);
            // Keeps the caller's array without copying or reversing it; null gives a count of 0.
            this.orders = orders;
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
            if (view == null) {
                view = inflater.inflate(R.layout.account_order_history_cell, parent, false);
            }

            try {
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
