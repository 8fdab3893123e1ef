/*
 * Shows an end-of-life notice whose image, title, message and button text depend on which of two
 * package names QCL_HelperUtil.getVlinkAppPackageName returns. The redirect button opens a named
 * app, its store download or a fixed web page. The close icon stores the "don't show" checkbox in
 * private preferences and then backs out, and other code reads that flag through the static
 * isDontShowEol. init wires the views once; on a configuration change the checkbox state passes
 * through a bundle while the layout is rebuilt, and the same data step runs again.
 */
package com.lanmetro.base.ui.activity.eol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

public class QBU_EndOfLifeFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * The preference file name and the key are shared by saveSettings, which writes the flag, and
     * isDontShowEol, which reads it, so both must keep the same values.
     */
    public static final String PREFERENCE_EOL_NAME = "PREFERENCE_EOL_NAME";
    public static final String PREFERENCE_EOL_DONT_SHOW_KEY = "PREFERENCE_EOL_DONT_SHOW_KEY";
    public static final String MOBILE_APP_OFFICIAL_Link = "https://www.zendavel.com/go/mobile-apps/?category=entertainment";

    private ViewGroup mRootView;
    private CheckBox mDontShowCheckBox = null;
    private TextView mTitleTxtView = null;
    private TextView mMsgTxtView = null;
    /**
     * Starts empty and stays empty when the package name matches neither known app, so every
     * equalsIgnoreCase check below can run without a null check.
     */
    private String mAppName = "";

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_end_of_life;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        initUI(rootView);
        return true;
    }

    @Override
    protected void deinit() {

    }
    /**
     * The order matters: the checkbox state is captured before populateViewForOrientation rebuilds
     * the view, and it is reapplied afterwards.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        Bundle savedInstanceState = new Bundle();
        onSaveInstanceState(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup)getView(), R.layout.qbu_fragment_end_of_life);

        // The bundle built above is never null, so this always reaches the branch that resets the
        // checkbox and reruns initData.
        onViewStateRestored(savedInstanceState);
    }
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        return;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        return;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Saves only the checkbox state, and only once initUI has found the checkbox; before that the
     * bundle carries nothing extra.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mDontShowCheckBox!=null) {
            outState.putBoolean("isDontShow", mDontShowCheckBox.isChecked());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a first launch the bundle is null, so initData is not run twice; init has already run
        // it.
        if(savedInstanceState!=null) {
            mDontShowCheckBox.setChecked(savedInstanceState.getBoolean("isDontShow"));
            initData();
        }
    }

    /**
     * Only runs when the host is a QBU_Toolbar: it enables the overlay, hides the support action
     * bar if one exists, and sets the status bar text to match dark mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() instanceof QBU_Toolbar) {
            QBU_Toolbar qbu_toolbar = (QBU_Toolbar)getActivity();
            qbu_toolbar.enableActionBarOverlay2(true);
            if (qbu_toolbar.getSupportActionBar() != null) {
                qbu_toolbar.getSupportActionBar().hide();
            }
            setStatusBarTextColor();
        }
    }

    @Override
    public void onClick(View v) {
        if(R.id.iv_close == v.getId()) {
            // The flag is written here and nowhere else in this class, so backing out by other
            // means keeps the value stored earlier.
            saveSettings();
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if(R.id.btn_redirect_app == v.getId()) {
            // The launch, download and startActivity calls below need a Context, so a detached
            // fragment ignores the tap.
            if(getContext() == null) return;

            // Only the two known app names get the installed, Play services and browser fallback
            // chain; any other name, including the empty one, goes straight to the web page.
            if(mAppName.equalsIgnoreCase(getString(R.string.qphoto)) || mAppName.equalsIgnoreCase(getString(R.string.qvideo))) {
                if (QCL_HelperUtil.isApplicationInstalled(getActivity(), "com.zendavel.mobile.qumagie")) {
                    QCL_HelperUtil.launchApplication(getContext(), "com.zendavel.mobile.qumagie");
                } else {
                    if (QCL_AndroidDevice.isGooglePlayServicesAvailable(getContext())) {
                        QCL_HelperUtil.downloadApplication(getContext(), "com.zendavel.mobile.qumagie");
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MOBILE_APP_OFFICIAL_Link)));
                    }
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MOBILE_APP_OFFICIAL_Link)));
            }
        }
    }

    /**
     * The checkbox and the two text views are kept in fields so that state saving and the update
     * methods can use them without looking them up again.
     */
    private void initUI(ViewGroup rootView) {
        mRootView = rootView;

        mDontShowCheckBox = mRootView.findViewById(R.id.checkbox_dont_show);
        mTitleTxtView = mRootView.findViewById(R.id.textView_title);
        mMsgTxtView = mRootView.findViewById(R.id.textView_msg);

        initData();
    }

    /**
     * Recomputes the app name and then sets up every view from it; it runs on first setup and
     * again after each restore with a bundle.
     */
    private void initData() {
        mAppName = getAppNameByPackageName();

        ImageView closeImgView = mRootView.findViewById(R.id.iv_close);
        closeImgView.setOnClickListener(this);

        Button redirectAppBtn = mRootView.findViewById(R.id.btn_redirect_app);
        redirectAppBtn.setOnClickListener(this);

        updateMainImg((ImageView) mRootView.findViewById(R.id.img_eol));
        updateTitle(mTitleTxtView);
        updateMsg(mMsgTxtView);
        updateBtn((Button) mRootView.findViewById(R.id.btn_redirect_app));
    }

    /**
     * With an unmatched name no image is set, so the drawable from the layout stays.
     */
    private void updateMainImg(ImageView imageView) {
        if(imageView == null) return;

        if(mAppName.equalsIgnoreCase(getString(R.string.qphoto))) {
            imageView.setImageResource(R.drawable.qbu_img_qphoto_eol);
        } else if(mAppName.equalsIgnoreCase(getString(R.string.qvideo))) {
            imageView.setImageResource(R.drawable.qbu_img_qvideo_eol);
        }
    }

    private void updateTitle(TextView titleTextView) {
        if(titleTextView == null) return;

        // The title resource is used as a format string with the app name as its argument; for an
        // unmatched name that argument is empty.
        titleTextView.setText(String.format(getString(R.string.qbu_eol_title), mAppName));
    }

    private void updateMsg(TextView msgTextView) {
        if(msgTextView == null) return;

        // Stays empty for an unmatched name, so the message view ends up blank.
        String summaryMsg = "";

        if(mAppName.equalsIgnoreCase(getString(R.string.qvideo))) {
             // Builds HTML by joining the formatted first paragraph, a shared second paragraph and
             // an app-specific third one, with two <br> tags between each pair.
             summaryMsg = String.format(getString(R.string.qbu_eol_qvideo_msg1), "2023/10/1")
                    + "<br><br>" + getString(R.string.qbu_eol_msg2) + "<br><br>" + getString(R.string.qbu_eol_qvideo_msg3);

        } else if(mAppName.equalsIgnoreCase(getString(R.string.qphoto))) {
            summaryMsg = String.format(getString(R.string.qbu_eol_qphoto_msg1), "2023/10/1")
                    + "<br><br>" + getString(R.string.qbu_eol_msg2) + "<br><br>" + getString(R.string.qbu_eol_qphoto_msg3);
        }

        msgTextView.setMovementMethod(new ScrollingMovementMethod());
        msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the joined markup into styled text, and LinkMovementMethod lets the
        // links in it be tapped.
        msgTextView.setText(Html.fromHtml(summaryMsg));
    }

    private void updateBtn(Button button) {
        if(button == null) return;

        // Same check as in onClick, so the button text changes exactly when the tap will try the
        // app chain; otherwise the layout's text stays.
        if(mAppName.equalsIgnoreCase(getString(R.string.qphoto)) || mAppName.equalsIgnoreCase(getString(R.string.qvideo))) {
            button.setText(getString(R.string.qbu_eol_install_qumagie));
        }
    }

    /**
     * Maps the two known package names, ignoring case, to their display-name resources and returns
     * an empty string for anything else.
     */
    private String getAppNameByPackageName() {
         String packageName = QCL_HelperUtil.getVlinkAppPackageName(getContext());
         if(packageName.equalsIgnoreCase("com.zendavel.qphoto")) {
             return getString(R.string.qphoto);
         } else if(packageName.equalsIgnoreCase("com.zendavel.qvideo")) {
             return getString(R.string.qvideo);
         }

         return "";
    }

    private void saveSettings() {
        // Any failure while writing the preference is only logged, and the close action goes on
        // regardless.
        try {
            if(getContext() != null) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFERENCE_EOL_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(PREFERENCE_EOL_DONT_SHOW_KEY, mDontShowCheckBox.isChecked());
                editor.apply();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Returns the saved flag, or false when nothing was saved or the read throws, so the notice
     * shows by default.
     */
    public static boolean isDontShowEol(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_EOL_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(PREFERENCE_EOL_DONT_SHOW_KEY, false);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Dark mode picks StatusBarState.Dark and light mode picks Light; a host that is not a
     * QBU_Toolbar is left as it is.
     */
    public void setStatusBarTextColor() {
        if (getActivity() instanceof QBU_Toolbar) {
            boolean isDarkMode = QCL_ScreenUtil.isDarkMode(getActivity());
            ((QBU_Toolbar)getActivity()).setStatusBarTextColor(isDarkMode?QBU_Toolbar.StatusBarState.Dark: QBU_Toolbar.StatusBarState.Light);
        }
    }
}
