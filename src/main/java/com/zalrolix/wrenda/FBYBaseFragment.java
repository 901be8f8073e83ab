/*
 * Abstract base fragment that reapplies CountryManager settings at create, at view creation and on
 * configuration change. It hands itself to the app's ref watcher when it detaches. It offers the
 * same help menu item, help sheet and screen-entered report as FBYActivity, except that the caller
 * passes the screen name in.
 */
package com.zalrolix.wrenda;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.base.BaseFragment;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetDialogFragment;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;

public abstract class FBYBaseFragment extends BaseFragment {

    @Override
    public void onDetach() {
        super.onDetach();
        // The call comes after super.onDetach, so the fragment is handed over only once it has
        // left its activity.
        PurpleRainApp.getRefWatcher().watch(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by onCreate, so getContext returns the host here.
        CountryManager.sharedManager().applyToContext(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied again once the view exists, so settings take effect for the view hierarchy too.
        CountryManager.sharedManager().applyToContext(getContext());
    }

    protected void addHelpMenuItem(Menu menu) {
        MenuItem liveChatItem = menu.add(0, 10001, 0, null);
        liveChatItem.setIcon(R.drawable.ic_help_livechat);
        liveChatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected void showHelpSheet(String screenName) {
        // Live chat is always requested; only the screen name varies.
        showHelpSheetForScreen(true, screenName);
    }

    private void showHelpSheetForScreen(boolean showLiveChat, String screenName) {
        HelpBottomSheetDialogFragment sheetDialogFragment = new HelpBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showLiveChat", showLiveChat);
        args.putString("screen_name", screenName);
        sheetDialogFragment.setArguments(args);
        // getActivity returns null when the fragment is detached, so this must be called only
        // while attached.
        sheetDialogFragment.show(getActivity().getSupportFragmentManager(), "tag");
    }

    /**
     * Reports to the server that the user entered the given screen.
     * 
     * @param screenName
     *            The screen name that user entered.
     */
    protected void reportScreenEntered(String screenName) {
        // Both callbacks are empty, so the server's reply and any error are ignored.
        WrendaApiClient.getsInstance().trackPoStatus("enter_screen", screenName, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(JSONObject errorResponse) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Here the host activity is used, whereas onCreate and onViewCreated pass getContext.
        CountryManager.sharedManager().applyToContext(getActivity());
    }

}
