/*
 * Wraps Android runtime permission checks and requests. It records which permissions have been
 * asked for in a private SharedPreferences file named "permission". requestPermissions asks
 * directly while any permission in the set has no record; after that it asks again only if the
 * system allows a rationale for one of them, and otherwise may open the app's settings page.
 * markPermissionsRequested writes the records and isFirstRequest reads them.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class PermissionManager {

    private static final String TAG = "k";

    /**
     * Initialised eagerly, and this field is assigned nowhere else, so the null branch in
     * getInstance never runs.
     */
    private static PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private PermissionManager() {}

    /**
     * 判断权限是否拒绝，有一个未授权则返回false
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断权限授权结果，如果存在一个拒绝则返回false
     * @param grantResults 权限回调获取的结果数组
     */
    public boolean allGranted(int[] grantResults) {
        // Unlike hasPermissions, an empty result array counts as not granted, which is what
        // Android delivers when a request is cancelled.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否需要弹出权限申请dialog
     * @param activity 申请权限的activity
     * @param requestCode 申请权限的requestCode，在回调onRequestPermissionsResult中原路返回
     * @param permissions 申请的权限数组
     * @param isShowSettingsTip 是否在无法再次申请时跳转到应用设置页面
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, boolean isShowSettingsTip) {
        // Returns without requesting, so the caller receives no result callback in this case.
        if (activity == null || permissions == null) {
            Logger.e(TAG, "requestPermissions: permission == null");
            return;
        }

        /** 第一次申请 */
        if (isFirstRequest(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            markPermissionsRequested(activity, permissions);
        } else {
            boolean shouldRequest = false;
            for (String permission : permissions) {
                // true if the permission was denied before but may still be requested
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (shouldShowRationale) {
                    shouldRequest = true;
                }
            }

            if (shouldRequest) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                markPermissionsRequested(activity, permissions);
            } else {
                // go to Settings view
                if (isShowSettingsTip) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            }
        }
    }

    private void markPermissionsRequested(Activity activity, String[] permissions) {
        if (activity == null) {
            Logger.e(TAG, "setPreference: activity == null");
            return;
        }

        SharedPreferences sp = activity.getSharedPreferences("permission", Context.MODE_PRIVATE);
        for (String permission : permissions) {
            boolean isFirstRequest = sp.getBoolean(permission, false);
            // Writes only missing records, and uses commit() so each record is stored
            // synchronously.
            if (!isFirstRequest) {
                sp.edit().putBoolean(permission, true).commit();
            }
        }
    }

    public boolean isFirstRequest(Context context, String[] permissions) {
        // A null or empty array counts as not first. An empty array therefore finds no rationale
        // in requestPermissions and goes straight to the settings page when isShowSettingsTip is
        // true.
        if (permissions == null || permissions == null || permissions.length == 0) {
            Logger.e(TAG, "isFirstRequest: permissions == null");
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("permission", Context.MODE_PRIVATE) ;
        for (String permission : permissions) {
            boolean isFirstRequest = sp.getBoolean(permission, false);
            if (!isFirstRequest) {
                return true;
            }
        }
        return false;
    }
}
