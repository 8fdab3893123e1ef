/*
 * Shows the account list in multi-select mode with every entry starting selected, and lets a
 * checkbox select or clear all of them. The Next button turns each selected entry into a JSON
 * string with OTPTransferHelper. It stores those strings in a bundle and opens
 * OTPMigrationCodeFragment with that bundle. initUI runs after super.init, since it works with the
 * inherited adapter.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPTransferHelper;
import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

import java.util.ArrayList;

public class OTPMigrateSelectFragment extends OTPPage {

    public String getActionBarTitleString(){
        return getString(R.string.migrate_export_account);
    }

    @Override
    protected boolean init(ViewGroup viewGroup){
        super.init(viewGroup);
        initUI(viewGroup);
        return true;
    }
    private void initUI(ViewGroup viewGroup){
        // Multi-select mode is switched on before selectAll, so the list opens with every account
        // already selected.
        mAdapter.setMultiSelectMode(true);
        mAdapter.selectAll(true);
        mExportNextStepBtn = viewGroup.findViewById(R.id.btn_next);
        mExportNextStepBtn.setOnClickListener(mOnExportNextBtnClick);
        mSelectedCountTv = viewGroup.findViewById(R.id.tv_selected_account);
        mSelectAllCb = viewGroup.findViewById(R.id.cb_select_all);
        mSelectAllCb.setOnClickListener(mOnSelectAllCbClicked);

        //move the guideline to 85% of the height
        Guideline guide = viewGroup.findViewById(R.id.guideline_h_085);
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
        // 0.85f places the guideline at 85% of the parent's height.
        param.guidePercent = 0.85f;
        guide.setLayoutParams(param);

        Group migrateOtpGroup = viewGroup.findViewById(R.id.group_migrate_otp);
        migrateOtpGroup.setVisibility(View.VISIBLE);
    }

    private final View.OnClickListener mOnExportNextBtnClick = view -> {
        final ArrayList<OTPEntry> list = mAdapter.getSelectedEntryList();
        // The click only moves to the next page when the host activity is a QBU_Toolbar; otherwise
        // the button does nothing.
        if(getActivity() instanceof QBU_Toolbar){
            QBU_BaseFragment nextPage = new OTPMigrationCodeFragment();
            ArrayList<String> strList = new ArrayList<>();
            OTPTransferHelper transferHelper = new OTPTransferHelper();
            for(OTPEntry entry :list){
                strList.add(transferHelper.entryToJsonString(entry));
            }
            Bundle fragmentArg = new Bundle();
            // This key must match the one OTPMigrationCodeFragment reads to count the exported
            // accounts.
            fragmentArg.putStringArrayList("sel_account_list", strList);
            nextPage.setArguments(fragmentArg);
            ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(nextPage, true);
        }
    };

    private final View.OnClickListener mOnSelectAllCbClicked = view -> {
        if(mAdapter != null){
            // Passes the checkbox's new checked state straight to the adapter.
            mAdapter.selectAll(mSelectAllCb.isChecked());
        }
    };
}
