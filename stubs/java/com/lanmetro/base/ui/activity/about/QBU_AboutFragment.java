// Stand-in for the maker's library class QBU_AboutFragment (not available): written from its callers.
package com.lanmetro.base.ui.activity.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.startupwizard.privacy.QBU_NewPrivacyActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * About page: logo, app name and version over a list of items. The subclass picks the items with
 * setAboutItemsSupported and supplies the pages, links and texts they open. The item codes are
 * this stand-in's own numbering (see the table below); the callers only pass the numbers.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment {

    public enum AboutStyle { STYLE_2 }

    private static final int ITEM_SOFTWARE_UPDATE = -1000;
    private static final int ITEM_TUTORIAL = -1003;
    private static final int ITEM_HELP = -1004;
    private static final int ITEM_REQUIREMENTS = -1005;
    private static final int ITEM_LICENSES = -1006;
    private static final int ITEM_DISCLAIMER = -1007;
    private static final int ITEM_DEBUG_INFO = -1009;
    private static final int ITEM_PRIVACY = -1010;
    private static final int ITEM_RATE = -1011;
    private static final int ITEM_FEEDBACK = -1012;
    private static final int ITEM_CONTACT = -1014;

    /** Customer portal page types handed to useCustomerPortal: support request and contact. */
    private static final int PORTAL_PAGE_SUPPORT = 2;
    private static final int PORTAL_PAGE_CONTACT = 3;

    private int[] mItems = new int[]{ITEM_SOFTWARE_UPDATE, ITEM_TUTORIAL, ITEM_HELP, ITEM_LICENSES, ITEM_DISCLAIMER};
    private ViewGroup mItemsView = null;

    protected abstract Fragment getSoftwareUpdateFragment();

    protected abstract Fragment getTutorialFragment();

    /** Returns true when the customer portal handled the page type. */
    protected abstract boolean useCustomerPortal(int pageType);

    /** Asset file with the system requirements. */
    protected abstract String getRequirementFileName();

    /** Activity for the update page; null shows getSoftwareUpdateFragment instead. */
    protected abstract Class<?> getSoftwareUpdateClass();

    /** Activity for the tutorial; null shows getTutorialFragment instead. */
    protected abstract Class<?> getTutorialClass();

    protected abstract void showLicensePage();

    protected abstract AboutStyle getAboutStyle();

    protected abstract String getCustomAppName();

    protected abstract int getLogoId();

    /** String resource of the page title. */
    protected abstract int getPageTitle();

    /** Text added under the disclaimer; null for none. */
    protected abstract String getDisclaimerAppendString();

    /** Online help link. */
    protected abstract String getTeachLink();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_ui_about;
    }

    @Override
    public String getActionBarTitleString() {
        return getPageTitle() != 0 ? getString(getPageTitle()) : null;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        Context context = rootView.getContext();
        ImageView logo = rootView.findViewById(R.id.qbu_ui_about_logo);
        if (getLogoId() != 0) {
            logo.setImageResource(getLogoId());
        } else {
            logo.setImageDrawable(context.getApplicationInfo().loadIcon(context.getPackageManager()));
        }
        ((TextView) rootView.findViewById(R.id.qbu_ui_about_app_name)).setText(getCustomAppName());
        ((TextView) rootView.findViewById(R.id.qbu_IDTV_Version)).setText(getString(R.string.qbu_ui_about_version, getVersionName(context)));
        mItemsView = rootView.findViewById(R.id.qbu_ui_about_items);
        showItems();
        return true;
    }

    /** The items to list, in order. */
    protected void setAboutItemsSupported(int[] items) {
        mItems = items != null ? items : new int[0];
        showItems();
    }

    private void showItems() {
        if (mItemsView == null) {
            return;
        }
        mItemsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mItemsView.getContext());
        for (int item : mItems) {
            int titleId = getItemTitle(item);
            if (titleId == 0) {
                continue;
            }
            TextView row = (TextView) inflater.inflate(R.layout.qbu_ui_list_row, mItemsView, false);
            row.setText(titleId);
            row.setOnClickListener(v -> onItemClicked(item));
            mItemsView.addView(row);
        }
    }

    private static int getItemTitle(int item) {
        switch (item) {
            case ITEM_SOFTWARE_UPDATE: return R.string.qbu_ui_about_software_update;
            case ITEM_TUTORIAL: return R.string.qbu_ui_about_tutorial;
            case ITEM_HELP: return R.string.qbu_ui_about_help;
            case ITEM_REQUIREMENTS: return R.string.qbu_ui_about_requirements;
            case ITEM_LICENSES: return R.string.qbu_ui_about_licenses;
            case ITEM_DISCLAIMER: return R.string.qbu_ui_about_disclaimer;
            case ITEM_DEBUG_INFO: return R.string.qbu_ui_about_debug_info;
            case ITEM_PRIVACY: return R.string.qbu_ui_about_privacy;
            case ITEM_RATE: return R.string.qbu_ui_about_rate;
            case ITEM_FEEDBACK: return R.string.qbu_ui_about_feedback;
            case ITEM_CONTACT: return R.string.qbu_ui_about_contact;
            default: return 0;
        }
    }

    private void onItemClicked(int item) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (item) {
            case ITEM_SOFTWARE_UPDATE:
                openPage(activity, getSoftwareUpdateClass(), getSoftwareUpdateFragment());
                break;
            case ITEM_TUTORIAL:
                openPage(activity, getTutorialClass(), getTutorialFragment());
                break;
            case ITEM_HELP:
                openLink(activity, getTeachLink());
                break;
            case ITEM_REQUIREMENTS:
                showText(activity, R.string.qbu_ui_about_requirements, readAsset(activity, getRequirementFileName()));
                break;
            case ITEM_LICENSES:
                showLicensePage();
                break;
            case ITEM_DISCLAIMER:
                String disclaimer = getString(R.string.qbu_ui_about_disclaimer_text);
                String append = getDisclaimerAppendString();
                showText(activity, R.string.qbu_ui_about_disclaimer, TextUtils.isEmpty(append) ? disclaimer : disclaimer + "\n\n" + append);
                break;
            case ITEM_DEBUG_INFO:
                showText(activity, R.string.qbu_ui_about_debug_info, getDebugInfo(activity));
                break;
            case ITEM_PRIVACY:
                startActivity(new Intent(activity, QBU_NewPrivacyActivity.class));
                break;
            case ITEM_RATE:
                openLink(activity, "market://details?id=" + activity.getPackageName());
                break;
            case ITEM_FEEDBACK:
                if (!useCustomerPortal(PORTAL_PAGE_SUPPORT)) {
                    sendMail(activity);
                }
                break;
            case ITEM_CONTACT:
                if (!useCustomerPortal(PORTAL_PAGE_CONTACT)) {
                    sendMail(activity);
                }
                break;
            default:
                break;
        }
    }

    private void openPage(Activity activity, Class<?> pageClass, Fragment page) {
        if (pageClass != null) {
            startActivity(new Intent(activity, pageClass));
        } else if (page != null && activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).replaceFragmentToMainContainer(page, true);
        }
    }

    private static void openLink(Activity activity, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            showText(activity, 0, activity.getString(R.string.qbu_ui_not_available));
        }
    }

    private void sendMail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getCustomAppName() + " " + getVersionName(activity));
        intent.putExtra(Intent.EXTRA_TEXT, getDebugInfo(activity));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showText(activity, 0, activity.getString(R.string.qbu_ui_not_available));
        }
    }

    /** App, device and, when the screen supplies them, NAS details. */
    private String getDebugInfo(Activity activity) {
        StringBuilder info = new StringBuilder();
        info.append(getCustomAppName()).append(' ').append(getVersionName(activity))
                .append("\n").append(activity.getPackageName())
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                .append("\n").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        if (activity instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nas = (QBU_INASDetailInfo) activity;
            appendLine(info, "NAS", nas.getNASDisplay());
            appendLine(info, "Model", nas.getNASModel());
            appendLine(info, "Firmware", nas.getFirmwareVersion());
            appendLine(info, "Station", nas.getStationName());
            appendLine(info, "Station version", nas.getStationVersion());
        }
        return info.toString();
    }

    private static void appendLine(StringBuilder info, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            info.append('\n').append(label).append(": ").append(value);
        }
    }

    private static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String readAsset(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (Exception e) {
            return null;
        }
        // The file may be XML; only its text is shown.
        return text.toString().replaceAll("<[^>]*>", "").replaceAll("\n\\s*\n+", "\n").trim();
    }

    private static void showText(Activity activity, int titleId, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(TextUtils.isEmpty(text) ? activity.getString(R.string.qbu_ui_not_available) : text)
                .setPositiveButton(R.string.qbu_ui_ok, null);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.show();
    }
}
