/*
 * Customizes the shared about screen for this app. It picks which about items appear and makes the
 * version label inert. It also supplies the app name, logo, title, style, license activity,
 * tutorial fragment and software-update fragment through overrides that the base about fragment
 * queries. The base class calls init with the inflated container, and the return values of the
 * other overrides decide what the screen shows.
 */
package com.zendavel.qnapauthenticator.about;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.debugtools.DebugLog;

public class AboutFragment extends QBU_AboutFragment {
    private Activity mActivity = null;
    @Override
    protected boolean init(ViewGroup container) {
        // If the base setup fails, stop here, so no item list or view change is applied to a
        // half-built screen.
        if(!super.init(container)) {
            return false;
        }
        FragmentActivity activity = getActivity();
        mActivity = activity;
        // The item codes go to the base class unchanged, and this array replaces its whole
        // supported list. Adding an item means adding its code here and in the debug array below.
        int supportAboutItem[] = new int[]{-1000, -1007, -1003, -1014, -1004, -1005, -1006, -1010, -1011, -1012};
        // The debug build also lists the extra -1009 item
        if(activity != null && DebugLog.isEnableDebugMode(activity, false) && QnapDeviceIcon.getDebugConfig() != null){
            // This branch is taken only when the activity is attached, debug mode is on and a
            // debug config exists. Otherwise the shorter list is kept.
            supportAboutItem = new int[]{-1000, -1007, -1003, -1014, -1004, -1005, -1006, -1009, -1010, -1011, -1012};
        }
        setAboutItemsSupported(supportAboutItem);
        View version = container.findViewById(R.id.qbu_IDTV_Version);
        // findViewById returns null when the layout lacks this label, so the check avoids a crash.
        // Clearing the listener and clickability removes any tap handling set earlier.
        if(version!=null){
            version.setOnClickListener(null);
            version.setClickable(false);
        }
        return true;
    }

    @Override
    protected Fragment getSoftwareUpdateFragment() {
        return new SoftwareUpdateFragment();
    }

    @Override
    protected Fragment getTutorialFragment() {
        return new TutorialFragment();
    }

    @Override
    protected boolean useCustomerPortal(int pageType) {
        return false;
    }

    @Override
    protected String getRequirementFileName() {
        return "requirement.xml";
    }

    @Override
    protected Class<?> getSoftwareUpdateClass() {
        return null;
    }

    @Override
    protected Class<?> getTutorialClass() {
        return null;
    }

    @Override
    protected void showLicensePage() {
        Intent intent = new Intent();
        // CLEAR_TOP reuses a running license activity in the task and closes the activities above
        // it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getContext(), LicenseDeclareActivity.class);
        startActivity(intent);
    }

    @Override
    protected AboutStyle getAboutStyle() {
        return AboutStyle.STYLE_2;
    }

    @Override
    protected String getCustomAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    protected int getLogoId() {
        return R.drawable.ic_icon_logo_authenticator;
    }

    @Override
    protected int getPageTitle() {
        return R.string.qbu_information;
    }

    @Override
    protected String getDisclaimerAppendString() {
        return null;
    }

    @Override
    protected String getTeachLink() {
        return "https://www.zendavel.com/go/docs/application/qnap-authenticator";
    }
}
