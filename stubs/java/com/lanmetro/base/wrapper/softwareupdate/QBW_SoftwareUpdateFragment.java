// Stand-in for the maker's library class QBW_SoftwareUpdateFragment (not available): written from its callers.
package com.lanmetro.base.wrapper.softwareupdate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Software update page: the app's name and version, and whether a newer version exists (see
 * QBW_SoftwareUpdateManager). The page is built once the view exists, whatever init does.
 */
public abstract class QBW_SoftwareUpdateFragment extends QBU_BaseFragment {
    public enum SoftwareUpdateStyle {
        STYLE_2
    }

    /** The name to show; empty for the app's label. */
    protected abstract String getApplicationName();

    protected abstract SoftwareUpdateStyle getSoftwareUpdateStyle();

    /** The newer version to show; empty to look it up. */
    protected abstract String getNewVersion();

    @Override
    public String getActionBarTitleString() {
        return "Software update";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        String name = getApplicationName();
        if (TextUtils.isEmpty(name)) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            installed = "";
        }
        String newVersion = getNewVersion();
        if (TextUtils.isEmpty(newVersion)) {
            newVersion = QBW_SoftwareUpdateManager.newerVersion(context, "");
        }
        TextView status = new TextView(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        status.setGravity(getSoftwareUpdateStyle() == SoftwareUpdateStyle.STYLE_2 ? Gravity.CENTER : Gravity.START);
        status.setText(name + " " + installed + "\n\n" + (TextUtils.isEmpty(newVersion)
                ? "Your app is up to date." : "Version " + newVersion + " is available."));
        ((ViewGroup) view).addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
