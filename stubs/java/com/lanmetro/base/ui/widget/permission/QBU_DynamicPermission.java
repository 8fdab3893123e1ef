// Stand-in for the maker's library class QBU_DynamicPermission (not available): written from its callers.
package com.lanmetro.base.ui.widget.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;

/**
 * Asks for runtime permissions named by the library's codes (131 camera, 220 notifications) and
 * reports the answer to the callback. A permission the user denied without the system offering to
 * ask again is remembered as permanently denied; asking for it then shows a dialog that leads to
 * the settings instead. The host activity passes onRequestPermissionsResult on (QBU_Toolbar does).
 */
public class QBU_DynamicPermission {
    private static final int PERMISSION_CAMERA = 131;
    private static final int PERMISSION_POST_NOTIFICATIONS = 220;
    private static final int REQUEST_CODE = 0x5142;
    private static final String PREFS = "qbu_dynamic_permission";

    private final Activity mActivity;
    private final QBU_DynamicPermissionCallback mCallback;
    private ArrayList<Integer> mRequestedCodes = new ArrayList<>();

    public QBU_DynamicPermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public boolean hasPermission(Context context, int permissionCode) {
        String permission = toPermission(permissionCode);
        if (permission == null) {
            return true;
        }
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < 33) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the user denied the permission and the system no longer asks for it. */
    public boolean getPermanentDeniedPref(String permission) {
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    /**
     * Asks for the permissions in permissionList, together with those in optionalPermissionList
     * (asked for too, but only permissionList decides the answer). title/message explain the
     * request when the system suggests it; settingTitle/settingMessage with the two buttons are
     * shown instead when a permission is permanently denied (a null positive listener opens the
     * app's settings page).
     */
    public void checkPermission(ArrayList<Integer> permissionList, ArrayList<Integer> optionalPermissionList,
                                String title, String message, String settingTitle, String settingMessage,
                                String positiveText, DialogInterface.OnClickListener positiveListener,
                                String negativeText, DialogInterface.OnClickListener negativeListener) {
        ArrayList<Integer> missing = new ArrayList<>();
        ArrayList<String> request = new ArrayList<>();
        boolean permanentlyDenied = false;
        boolean showRationale = false;
        if (permissionList != null) {
            for (int code : permissionList) {
                if (!hasPermission(mActivity, code)) {
                    String permission = toPermission(code);
                    missing.add(code);
                    request.add(permission);
                    permanentlyDenied |= getPermanentDeniedPref(permission);
                    showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (mCallback != null) {
                mCallback.onPermissionsGranted();
            }
            return;
        }
        if (optionalPermissionList != null) {
            for (int code : optionalPermissionList) {
                if (!hasPermission(mActivity, code)) {
                    request.add(toPermission(code));
                }
            }
        }
        mRequestedCodes = new ArrayList<>(permissionList);
        if (permanentlyDenied) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(settingTitle)
                    .setMessage(settingMessage)
                    .setPositiveButton(!TextUtils.isEmpty(positiveText) ? positiveText : mActivity.getString(R.string.qbu_ui_settings),
                            positiveListener != null ? positiveListener : (dialog, which) -> openAppSettings())
                    .setNegativeButton(!TextUtils.isEmpty(negativeText) ? negativeText : mActivity.getString(R.string.qbu_ui_cancel), negativeListener)
                    .show();
            if (mCallback != null) {
                mCallback.onPermissionsDenied(missing);
            }
            return;
        }
        String[] permissions = request.toArray(new String[0]);
        if (showRationale) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.qbu_ui_ok, (dialog, which) -> ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE))
                    .setNegativeButton(R.string.qbu_ui_cancel, (dialog, which) -> {
                        if (mCallback != null) {
                            mCallback.onPermissionsDenied(missing);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE);
        }
    }

    /** The answer to a request made by checkPermission; other requests are ignored. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            editor.putBoolean(permissions[i], !granted && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i]));
        }
        editor.apply();
        ArrayList<Integer> denied = new ArrayList<>();
        for (int code : mRequestedCodes) {
            if (!hasPermission(mActivity, code)) {
                denied.add(code);
            }
        }
        if (mCallback == null) {
            return;
        }
        if (denied.isEmpty()) {
            mCallback.onPermissionsGranted();
        } else {
            mCallback.onPermissionsDenied(denied);
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mActivity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    private static String toPermission(int permissionCode) {
        switch (permissionCode) {
            case PERMISSION_CAMERA:
                return Manifest.permission.CAMERA;
            case PERMISSION_POST_NOTIFICATIONS:
                return Manifest.permission.POST_NOTIFICATIONS;
            default:
                return null;
        }
    }
}
