/*
 * Lists three ways to add an account (NAS, QID, OTP), each drawn from the same item layout and
 * filled by setUIByType, and routes clicks on them. The NAS choice first checks the bound server
 * count against DefineValue.MAX_BOUND_ACCOUNT_NUM. It then either starts QID sign-in, whose result
 * the host activity receives, or pushes QidManagerListFragment when QID records exist. The OTP
 * choice checks the decrypted OTP list against DefineValue.MAX_OTP_ACCOUNT_NUM before pushing
 * ManualOtpFragment. mContext is set in init and read by every click path, so clicks depend on
 * init having run.
 */
package com.zendavel.qnapauthenticator.manualadd;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.qid.QidLoginHelper;
import com.zendavel.qnapauthenticator.qid.QidManagerListFragment;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.toast.QBU_Toast;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.Level0Logger;

import java.util.ArrayList;

import javax.crypto.SecretKey;

public class ManualAddAccountFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Type codes passed to setUIByType to pick the icon and texts for each item.
     */
    private final static int ADD_BY_NAS = 0;
    private final static int ADD_BY_QID = 1;
    private final static int ADD_BY_OTP = 2;
    /**
     * Static and public, so the tap count is shared by all instances and outlives any one fragment
     * for the life of the process.
     */
    public static int testLockCount = 0;
    private Context mContext;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_manual_add_acount;
    }

    @Nullable
    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.manually_add_account_title);
    }

    @Nullable
    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_add_nas) {
            // A count equal to the maximum already blocks adding, so this path never binds more
            // than MAX_BOUND_ACCOUNT_NUM servers.
            int serverCount = new QBW_ServerController(mContext).getSeverListCount();
            if (serverCount >= DefineValue.MAX_BOUND_ACCOUNT_NUM) {
                String accLimitTitle = mContext.getString(R.string.qcl_fail);
                // The message is formatted with the account tab name and the limit value.
                String accLimitMsg = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_account), DefineValue.MAX_BOUND_ACCOUNT_NUM);
                new QAuthDialog().showMessageDialog(mContext, accLimitTitle, accLimitMsg, R.string.ok, null);
                return;
            }
            QidController qidController = new QidController(mContext);
            // With no stored QID record the user signs in first; REQUEST_CODE_QID_LOGIN routes the
            // reply to ManualAddAccountActivity.onActivityResult.
            if (qidController.getQidInfoCount() == 0) {
                QidLoginHelper.signInQID(getActivity(), null, null, ManualAddAccountActivity.REQUEST_CODE_QID_LOGIN);
            } else {
                // Pushes the list only when the host is a QBU_Toolbar; any other host ignores the
                // click.
                if (getActivity() instanceof QBU_Toolbar) {
                    Fragment fragment = new QidManagerListFragment();
                    ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(fragment, true);
                }
            }
        } else if (id == R.id.layout_add_by_Otp) {

            SecretKey secretKey;
            // The key decrypts the stored OTP entries; when it comes back null the limit check is
            // skipped and the flow still continues to ManualOtpFragment.
            secretKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);

            if (secretKey != null) {
                ArrayList<OTPEntry> otpList = OTPDatabaseHelper.loadDatabase(getContext(), secretKey);
                // A null list is also treated as being under the limit.
                if (otpList != null && otpList.size() >= DefineValue.MAX_OTP_ACCOUNT_NUM) {
                    String accLimitTitle = mContext.getString(R.string.qcl_fail);
                    String accLimitMsg = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_otp), DefineValue.MAX_OTP_ACCOUNT_NUM);
                    new QAuthDialog().showMessageDialog(mContext, accLimitTitle, accLimitMsg, R.string.ok, null);
                    return;
                }
            }
            if (getActivity() instanceof QBU_Toolbar) {
                Fragment fragment = new ManualOtpFragment();
                ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(fragment, true);
            }
        } else if (id == R.id.layout_add_by_QID) {
            // The QID item only shows a debug toast.
            DebugToast.show(mContext, "Add QID", 0);
        }
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        // Captured here because onClick and the tap handler use it; before init they would see
        // null.
        mContext = getContext();
        initUI(viewGroup);
        return true;
    }

    private void initUI(ViewGroup rootView) {
        rootView.findViewById(R.id.layout_add_nas).setOnClickListener(this);
        // Each item reuses the same child IDs, so lookups are scoped to the item view to get that
        // item's own views.
        View nasItem = rootView.findViewById(R.id.nas_item);
        setUIByType(ADD_BY_NAS,
                nasItem.findViewById(R.id.iv_nas_account_icon),
                nasItem.findViewById(R.id.tv_nas_account_server_name),
                nasItem.findViewById(R.id.tv_nas_account_name));

        rootView.findViewById(R.id.layout_add_by_QID).setOnClickListener(this);
        View qidItem = rootView.findViewById(R.id.qid_item);
        setUIByType(ADD_BY_QID,
                qidItem.findViewById(R.id.iv_nas_account_icon),
                qidItem.findViewById(R.id.tv_nas_account_server_name),
                qidItem.findViewById(R.id.tv_nas_account_name));

        rootView.findViewById(R.id.layout_add_by_Otp).setOnClickListener(this);
        View otpItem = rootView.findViewById(R.id.otp_item);
        ImageView otpIconView = otpItem.findViewById(R.id.iv_nas_account_icon);
        TextView otpUserName = otpItem.findViewById(R.id.tv_nas_account_name);
        setUIByType(ADD_BY_OTP,
                otpIconView,
                otpItem.findViewById(R.id.tv_nas_account_server_name),
                otpUserName);

        // Every tenth tap on the description toggles the test lock message
        rootView.findViewById(R.id.layout_des).setOnClickListener((view)->{
            ManualAddAccountFragment.testLockCount += 1;
            // Worked example: the 10th tap gives 10 / 10 = 1, which is odd, so "half test unlock";
            // the 20th gives 2, even, so "half test lock"; taps in between show nothing.
            if ((ManualAddAccountFragment.testLockCount % 10) == 0) {
                String toastStr = "";
                if ((ManualAddAccountFragment.testLockCount / 10) % 2 == 1) {
                    toastStr = "half test unlock";
                } else {
                    toastStr = "half test lock";
                }
                Level0Logger.log(toastStr, Level0Logger.LogFormatStyle.TIME_AND_CLASS_NAME);
                QBU_Toast.show(mContext, toastStr, Toast.LENGTH_LONG);
            }
        });
    }


    private void setUIByType(int type, ImageView iconIv, TextView titleTxtView, TextView descriptionTxtView) {
        // An item missing any of the three views is left unchanged rather than partly filled.
        if (iconIv == null || titleTxtView == null || descriptionTxtView == null) {
            return;
        }
        switch (type) {
            case ADD_BY_NAS:
                iconIv.setImageResource(R.drawable.ic_icon_account_qts);
                titleTxtView.setText(R.string.main_tab_account);
                descriptionTxtView.setText(R.string.manually_add_account_by_nas_description);
                break;
            case ADD_BY_OTP:
                iconIv.setImageResource(R.drawable.ic_icon_account_otp);
                titleTxtView.setText(R.string.main_tab_otp);
                descriptionTxtView.setText(R.string.manually_add_account_by_otp_description);
                break;
            case ADD_BY_QID:
                iconIv.setImageResource(R.drawable.ic_icon_account_otp_qnap_ac);
                titleTxtView.setText(R.string.qid_signin);
                descriptionTxtView.setText(R.string.manually_add_account_by_qid_description);
                break;
            // Unknown type codes leave the views as they are.
            default:
                break;
        }
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {
    }
}
