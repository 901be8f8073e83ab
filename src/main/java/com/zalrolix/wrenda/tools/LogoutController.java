/*
 * Runs a hidden debug-settings screen and the reset work it triggers. ensureStoragePermission
 * either requests storage permissions or, when they are already held, shows a password prompt. A
 * matching password opens DebugSettingsDialog with this object as its callback, and the dialog's
 * callbacks then log out, switch servers, wipe preference files, save debug flags or exit the
 * process. restoreOldUserId separately reapplies a saved install id to crash reporting, analytics,
 * auto-login and push upload, and returns this so calls can be chained. Many callbacks write
 * through AppPreferences, the same store that onClearPreferences clears.
 */
package com.zalrolix.wrenda.tools;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.device.DeviceInfo;
import com.alnoro.wrenda.commonlibrary.view.DebugSettingsDialog;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.FbUserIdHolder;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;

import java.io.File;

public class LogoutController implements DebugSettingsDialog.Callback {
    private final boolean enabled = false;
    /**
     * Used as the context for dialogs, permission requests, keyboard hiding and the clipboard
     * service.
     */
    private FragmentActivity activity;

    /**
     * Requested with requestCode 1, so the activity's permission result handler receives code 1
     * for this request.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    public LogoutController(FragmentActivity activity) {
        this.activity = activity;
    }

    public void ensureStoragePermission() {
        // Checks the photo picker's permission list but requests this local storage pair. The
        // password prompt is not shown from the request branch; it appears only on a later call
        // once the check passes.
        if (!PermissionManager.getInstance().hasPermissions(activity, SelectPhotoFragment.PERMISSIONS)) {
            PermissionManager.getInstance().requestPermissions(activity, storagePermissions, 1, true);
        } else {
            showPasswordDialog();
        }
    }

    public LogoutController restoreOldUserId() {
        // Only a non-empty stored id triggers the restore; otherwise nothing changes and the
        // controller is returned as is.
        String installId = InstallIdStore.checkOldIdExisted();
        if (!TextUtils.isEmpty(installId)) {
            FirebaseCrashlytics.getInstance().setUserId(installId);

            AnalyticsTracker.setDeviceId(installId);
            AccountManager.setAutoLoginInstallId(installId);

            PushTokenHelper.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(), installId);

            PromoOverlayManager.getInstance().requestRegisterPromo();
        }
        return this;
    }

    public void showPasswordDialog() {
        // Local listener that keeps the text field and the debug dialog, so the Ok button can
        // check the typed password and open the dialog.
        class RestoreArchiveOnClick implements DialogInterface.OnClickListener {

            DebugSettingsDialog debugSettingsDialog;
            EditText passwordEditText;

            public RestoreArchiveOnClick(final EditText passwordEditText, final DebugSettingsDialog debugSettingsDialog) {
                this.debugSettingsDialog = debugSettingsDialog;
                this.passwordEditText = passwordEditText;
            }

            public void onClick(DialogInterface dialog, int which) {
                DeviceInfo.hideSoftKeyboard(activity);
                // The prompt is dismissed before checking, so an empty or wrong password just
                // closes it with no message.
                dialog.dismiss();

                if (passwordEditText.getText().length() > 0) {
                    // If DeveloperPreference.shippingOption holds no hash, no input can match and
                    // the debug dialog never opens.
                    if (!TextUtils.isEmpty(DeveloperPreference.shippingOption)) {
                        // The input is trimmed, hashed with SHA-256 and compared as a string, so
                        // it matches only when getSHA256 produces exactly the stored text.
                        if (HashUtils.getSHA256(passwordEditText.getText().toString().trim()).equals(DeveloperPreference.shippingOption)) {
                            //correct pwd
                            debugSettingsDialog.setCallback((DebugSettingsDialog.Callback) LogoutController.this);
                            debugSettingsDialog.showDialog();
                        }
                    }
                }
            }
        }

        // Built before the prompt but shown only after a correct password.
        final DebugSettingsDialog dialog = new DebugSettingsDialog(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout container = new LinearLayout(activity);

        final EditText passwordEditText = new EditText(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10 dp side margins are converted to pixels, because layout params take pixel values.
        params.leftMargin = PageViewUtils.dipToPixels(10);
        params.rightMargin = PageViewUtils.dipToPixels(10);
        passwordEditText.setLayoutParams(params);
        container.addView(passwordEditText);
        passwordEditText.setSingleLine();
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);


        // Not cancellable and with only a positive button, so the prompt closes only through Ok.
        builder.setTitle("Please input your password").setCancelable(false).setView(container)
                .setPositiveButton("Ok", new RestoreArchiveOnClick(passwordEditText, dialog)).create().show();
    }

    /**
     * Resets state tied to the current user session before onClearAll removes deep links and
     * preference files. The install id is blanked here and again in onClearPreferences.
     */
    private void clearSessionData() {
        AccountManager.logoutByUser();
        AppPreferences.instance().remove("promo_overlay_info");
        InstallIdStore.writeInstalledId("");
        PushRegistrar.setRegisterID(null);
        FbUserIdHolder.shareInstance().setAppUserId(null);

        // The referral is cleared both in the controller's memory and under its stored key, so
        // neither copy brings the old value back.
        DeepLinkController.sharedController().setReferral("");
        AppPreferences.instance().putString(DeepLinkController.REFERRAL_KEY, "");
        AppPreferences.instance().remove("app_version_code");

        AnalyticsTracker.resetUser();
        PhotoBookManager.clearPhotoItemUploadStatus();
        PBCart.getInstance().resetAfterOrder();
    }

    @Override
    public void onServerKindChanged(ServerKind serverKind, String gateway) {
        // Logs out and drops the push and app user ids before switching, so no session from the
        // previous server stays active after the switch.
        AccountManager.logoutByUser();

        PushRegistrar.setRegisterID(null);
        FbUserIdHolder.shareInstance().setAppUserId(null);

        // Only CUSTOM uses the gateway value. Other kinds go through the overload without it, so
        // gateway is ignored for them.
        if (serverKind != ServerKind.CUSTOM) {
            ServerConfig.setServerKind(serverKind);
        } else {
            ServerConfig.setServerKind(ServerKind.CUSTOM, gateway);
        }

        PhotoBookManager.clearPhotoItemUploadStatus();
    }

    @Override
    public void onCopyInstallId() {
        // Copy UUID to clipboard
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        // Copies ServerConfig's install id to the clipboard as plain text labelled "UUID".
        ClipData clip = ClipData.newPlainText("UUID", ServerConfig.getInstallID());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onClearAll() {
        // Order matters: session data is cleared first, then deep links, then preference files and
        // the secure store.
        clearSessionData();
        onClearDeepLinks();
        onClearPreferences();
    }

    @Override
    public void onClearPreferences() {
        // delete the app's preference files
        InstallIdStore.writeInstalledId("");
        try {
            // 获取所有shared_prefs,包含私有和非私有
            File sharedPrefFolder = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent() + "/shared_prefs/");
            // 某些数据直接存在data下
            File dataFolder = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent());
            // listFiles returns null for a missing folder. The resulting NullPointerException is
            // caught below and logged, which also skips the data-folder loop.
            for (File file : sharedPrefFolder.listFiles()) {
                deletePreferenceFile(file);
            }
            for (File file : dataFolder.listFiles()) {
                deletePreferenceFile(file);
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        // Runs even when file deletion threw, since the catch only logs.
        AppPreferences.instance().clear();
    }

    private void deletePreferenceFile(File file) {
        String filename = file.getName();
        // Matches by substring, so for example "my_secure_data.xml" or "pref_autologin_2.xml" is
        // deleted. Directories are skipped by the isFile check below.
        if (filename.contains("purlerain_perferences") // 通用配置文件
                || filename.contains("secure_") // 加密数据文件
                || filename.contains("pref_autologin") // 一组自动登录配置文件
                || filename.contains("onedrive--pref")
                || filename.contains("clouddrive_pref")
        ) {
            if (file.exists() && file.isFile()) {
                // The result of delete() is ignored, so a file that cannot be removed stays in
                // place without any report.
                file.delete();
            }
        }
    }

    @Override
    public void onClearDeepLinks() {
        DeepLinkController.sharedController().clearAll();
    }

    @Override
    public void onDebugDisplayOptionsChanged(boolean showFacesRects, boolean showBorders, boolean showSlices, boolean showPhotoId, boolean showSelfServiceErrorCode, boolean showAddressDebugDialog) {
        // Each display flag is stored under its own key in the secure store, overwriting any
        // earlier value.
        AppPreferences.instance().putBoolean("ShowFaceRectOption", showFacesRects);
        AppPreferences.instance().putBoolean("ShowTextBorder", showBorders);
        AppPreferences.instance().putBoolean("ShowRasterAreaBorder", showSlices);
        AppPreferences.instance().putBoolean("showTemplateId", showPhotoId);
        AppPreferences.instance().putBoolean("SelfServiceErrorCodeOption", showSelfServiceErrorCode);
        AppPreferences.instance().putBoolean("ShowAddressDebugDialog", showAddressDebugDialog);
    }

    @Override
    public void onCheckoutOptionsChanged(boolean disableCCLuhnTest, boolean showFPEventInfo, boolean turnOffSmartyStreets, boolean clearTemplates, boolean turnOffBraintree) {
        AppPreferences.instance().putBoolean("DisableCCLuhnTest", disableCCLuhnTest);
        AppPreferences.instance().putBoolean("FPPurchaseEventShowEnable", showFPEventInfo);
        // The SmartyStreets flag is stored through DeveloperPreference rather than AppPreferences,
        // unlike the other checkout flags.
        DeveloperPreference.setDisableSmartyStreetsFeature(turnOffSmartyStreets);
        AppPreferences.instance().putBoolean("DisableBraintree", turnOffBraintree);

        // Templates are cleared only when requested; false leaves them untouched.
        if (clearTemplates) {
            PhotoBookManager.clearTemplates(true);
        }
    }

    @Override
    public void onExitApp() {
        // new Handler() binds to the current thread's looper, so System.exit runs only after the
        // current callback has returned.
        new Handler().post(() -> {
            exitProcess();
        });
    }

    private static void exitProcess() {
        // Exit the application
        System.exit(0);
    }

    @Override
    public void onHideKeyboard() {
        DeviceInfo.hideSoftKeyboard(activity);
    }
}
