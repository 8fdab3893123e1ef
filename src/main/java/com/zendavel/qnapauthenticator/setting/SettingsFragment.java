/*
 * Shows and edits the app settings: region, theme, screen-capture blocking, passcode lock, the
 * account list and a developer page. init sends every row and switch to the single onClick
 * handler, which toggles a setting in place, opens a dialog, or starts another screen. onResume
 * reads the passcode state and the account list again, so changes made on other screens show on
 * return. Settings come from the preferences file named in SystemConfig, except the passcode flag,
 * which is kept in a separate preferences file. The host must be a SettingsActivity, because the
 * developer and passcode paths cast to it.
 */
package com.zendavel.qnapauthenticator.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.PasscodeController;
import com.zendavel.qnapauthenticator.qid.QidManagerActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SettingsFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Request code for the region screen; onActivityResult matches it to refresh the region label.
     */
    public static final int REQUEST_CODE_REGION_SETTING = 1;

    private Activity mActivity;
    private View mRootView;
    private SharedPreferences mPreferences;
    private TextView mThemeTextView;
    private SwitchCompat mPassCodeSwitch;
    private SwitchCompat mScreenLockSwitch;
    private TextView mManageQidTv;

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.settings);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean init(ViewGroup containerView) {
        mActivity = getActivity();
        // With no attached activity, the preferences and views stay unset, yet init still reports
        // success.
        if (mActivity != null) {
            mPreferences = mActivity.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Activity.MODE_PRIVATE);
            initUI(containerView);
        }
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // One guard covers both refreshes, so a failure is logged and does not break the resume.
        try {
            updatePasscodeUI();
            updateManageQidUI();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_settings_main;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflate) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    private void initUI(ViewGroup settingsView) {
        mRootView = settingsView;
        mPassCodeSwitch = settingsView.findViewById(R.id.passcode_switch);
        mPassCodeSwitch.setOnClickListener(this);
        // Starts from the in-memory flag; onResume then replaces it with the stored passcode
        // setting.
        mPassCodeSwitch.setChecked(SystemConfig.PASSCODE_LOCK);

        mScreenLockSwitch = settingsView.findViewById(R.id.screen_lock_switch);
        mScreenLockSwitch.setOnClickListener(this);
        mScreenLockSwitch.setChecked(SystemConfig.SCREEN_CAPTURE);

        mThemeTextView = settingsView.findViewById(R.id.textView_theme);
        mManageQidTv = settingsView.findViewById(R.id.tv_manage_qid);

        // Each row id gets this fragment as its listener; an id absent from the layout is skipped
        // by the null check.
        int[] ids = {R.id.layout_passcode_lock, R.id.layout_screen_capture, R.id.layout_region, R.id.layout_theme,
                R.id.tv_DEVELOPER_SECTION, R.id.layout_manage_qid};

        for (int id : ids) {
            View v = settingsView.findViewById(id);
            if (v != null)
                v.setOnClickListener(this);
        }
        updateRegionUI();
        updateThemeUI();
    }

    private void updateRegionUI() {
        try {
            TextView textView = mRootView.findViewById(R.id.textView_region_description);
            // The label follows the current region check rather than the activity result, so it is
            // right whatever the region screen returned.
            if (textView != null)
                textView.setText(QCL_RegionUtil.isInChina(mActivity) ? R.string.qbu_region_china : R.string.qbu_region_global);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoDevelopPage() {
        ((SettingsActivity) mActivity).addFragmentToMainContainer(new DeveloperOptionsFragment(), true);
    }

    private void gotoPasscodeSetting() {
        SettingsActivity activity = (SettingsActivity) mActivity;
        // The passcode flag lives in its own preferences file, apart from mPreferences.
        SharedPreferences settingPreferences = activity.getSharedPreferences("QBW_PASSCODE_INFO", Activity.MODE_PRIVATE);
        if (settingPreferences == null)
            return;
        // Status before verification, where 0 means off; the callbacks derive the new state from
        // it.
        int oriStatus = settingPreferences.getInt("QBW_PASSCODE_SETTING_ENABLE", 0);
        PasscodeController passcodeController = new PasscodeController(activity, new PasscodeController.Callback() {
            @Override
            public void onSuccess() {
                PasscodeController.resumeCheck();
                try {
                    // Flips the stored status: 0 becomes 1, and any other value becomes 0.
                    int finalStatus = (oriStatus == 0) ? 1 : 0;
                    SharedPreferences.Editor editor = settingPreferences.edit();
                    editor.putInt("QBW_PASSCODE_SETTING_ENABLE", finalStatus);
                    editor.apply();
                    mPassCodeSwitch.setChecked(finalStatus != 0);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

            @Override
            public void onFailed() {
                PasscodeController.resumeCheck();
                // When verification is not passed, the switch goes back to the stored state,
                // undoing the visual toggle from the tap.
                mPassCodeSwitch.setChecked(oriStatus == 1);
            }

            @Override
            public void onError() {
                PasscodeController.resumeCheck();
                mPassCodeSwitch.setChecked(oriStatus == 1);
            }
        });
        // Automatic passcode checks pause while this explicit verification runs; each callback
        // resumes them.
        PasscodeController.suppressCheck();
        passcodeController.verifyAnyway();
    }

    private void updatePasscodeUI() {
        try {
            if (mPassCodeSwitch != null) {
                SharedPreferences preferences = mActivity.getSharedPreferences("QBW_PASSCODE_INFO", Activity.MODE_PRIVATE);
                int settingEnable = preferences.getInt("QBW_PASSCODE_SETTING_ENABLE", 0);
                mPassCodeSwitch.setChecked(settingEnable == 1);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void updateThemeUI() {
        int option;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // On these versions the theme list has no follow-system entry, so the default is the
            // light mode value rather than 0.
            option = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            option = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, 0);
        }
        changeThemeMode(option);
    }

    private void updateManageQidUI() {
        ArrayList<String> qidList = QCL_CloudUtil.getQidListFromDB(mActivity);
        // The label depends on the account count. None gives the empty text, one shows that
        // account's nickname, and more show the count; for example, three accounts put 3 into the
        // format string.
        if (qidList.size() == 0) {
            mManageQidTv.setText(R.string.manage_qid_setting_des_empty);
        } else if (qidList.size() == 1) {
            mManageQidTv.setText(QCL_CloudUtil.getNickInfo(mActivity, qidList.get(0)));
        } else {
            mManageQidTv.setText(mActivity.getString(R.string.manage_qid_setting_des_has_account, qidList.size()));
        }
    }

    private void showThemeDialog() {
        String title = getResources().getString(R.string.str_theme);
        int defaultChecked;
        String[] items;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // The list without the "follow system" entry starts at theme mode 1
            items = mActivity.getResources().getStringArray(R.array.theme_no_system_droplist);
            // Example: a stored mode of 2 checks index 1, and the default MODE_NIGHT_NO, whose
            // value is 1, checks index 0.
            defaultChecked = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, AppCompatDelegate.MODE_NIGHT_NO) - 1;
        } else {
            items = mActivity.getResources().getStringArray(R.array.theme_droplist);
            defaultChecked = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, 0);
        }
        int finalDefaultChecked = defaultChecked;
        CommonResource.showCustomSingleChoiceDialog(mActivity, title, items, defaultChecked, (dialog, which) -> {
            dialog.dismiss();
            // Picking the row that is already checked does nothing; on the shorter list, other
            // rows map back to a mode by adding 1.
            if (finalDefaultChecked != which) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)
                    changeThemeMode(which + 1);
                else
                    changeThemeMode(which);
            }
        });
    }

    private void changeThemeMode(int select) {
        if (mThemeTextView != null) {
            // The label indexes the full list, so select is a mode number; an out-of-range mode is
            // logged and not saved.
            String[] items = mActivity.getResources().getStringArray(R.array.theme_droplist);
            if (select >= items.length) {
                DebugLog.log("checkThemeMode() select out of index!!");
                return;
            } else {
                mThemeTextView.setText(items[select]);
            }
        }
        int checkedTheme;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            checkedTheme = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            checkedTheme = mPreferences.getInt(SystemConfig.PREFERENCES_THEME_MODE, 0);
        }
        // Only a changed mode is written; updateThemeUI passes the stored mode, so that call only
        // sets the label.
        if (checkedTheme != select)
            CommonResource.setThemeMode(mPreferences, select);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_region: {
                Intent intent = new Intent(mActivity, QBU_RegionSettingActivity.class);
                intent.putExtra("QBU_REGION_STYLE", QCL_RegionUtil.RegionStyle.STYLE_2);
                startActivityForResult(intent, REQUEST_CODE_REGION_SETTING);
            }
            break;
            case R.id.layout_screen_capture:
            // The row and the switch share this toggle: the static flag flips, is saved, and the
            // switch is synced to it.
            case R.id.screen_lock_switch:
                SystemConfig.SCREEN_CAPTURE = !SystemConfig.SCREEN_CAPTURE;
                mPreferences.edit().putBoolean(SystemConfig.PREFERENCES_SCREEN_CAPTURE, SystemConfig.SCREEN_CAPTURE).apply();
                mScreenLockSwitch.setChecked(SystemConfig.SCREEN_CAPTURE);
                break;
            case R.id.layout_theme:
                showThemeDialog();
                break;
            case R.id.tv_DEVELOPER_SECTION:
                gotoDevelopPage();
                break;
            // A tap has already toggled the switch itself; gotoPasscodeSetting then confirms or
            // reverts it.
            case R.id.passcode_switch:
                gotoPasscodeSetting();
                break;
            case R.id.layout_passcode_lock: {
                // The row flips the switch as a direct tap would; the verification callbacks then
                // settle its final state.
                mPassCodeSwitch.setChecked(!mPassCodeSwitch.isChecked());
                gotoPasscodeSetting();
            }
            break;
            case R.id.layout_manage_qid:
                startActivity(new Intent(mActivity, QidManagerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes on any result code, cancel included.
        if (requestCode == REQUEST_CODE_REGION_SETTING) {
            updateRegionUI();
        }
    }
}
