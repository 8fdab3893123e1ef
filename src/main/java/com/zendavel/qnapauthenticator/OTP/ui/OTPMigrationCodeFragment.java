/*
 * Asks for a migration code twice and enables Next only when both fields hold the same run of at
 * least four digits. On Next, the code is added to the incoming argument bundle under
 * "migrate_code". That same bundle, which still holds "sel_account_list", is forwarded to
 * OTPMigrateExportFragment. An export migration record is then saved with the number of selected
 * accounts. The two text watchers both set mNextBtn, so the field that was edited last decides
 * whether the button is enabled.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Objects;

public class OTPMigrationCodeFragment extends QBU_BaseFragment {
    /**
     * Minimum code length, checked against the number of characters in the field.
     */
    private final short PW_LENGTH_LIMIT = 4;
    /**
     * Set in init and used by both text watchers to load error strings.
     */
    private Context mContext = null;
    private TextInputEditText mPwCol2Et;
    private AppCompatButton mNextBtn= null;

    private final View.OnClickListener mOnNextBtnClicked = view -> {
        try {
            // If the text is null, requireNonNull throws, the catch below logs it, and the click
            // does nothing.
            String pw = Objects.requireNonNull(mPwCol2Et.getText()).toString();
            Bundle bundle = getArguments();
            if(bundle == null){
                DebugLog.log("No account list in bundle");
                return;
            }

            // This writes into the argument bundle itself, so the next page gets both the account
            // list and the code.
            bundle.putString("migrate_code", pw);

            if(getActivity() instanceof QBU_Toolbar){
                QBU_BaseFragment nextPage = new OTPMigrateExportFragment();
                nextPage.setArguments(bundle);
                ((QBU_Toolbar) getActivity()).replaceFragmentToMainContainer(nextPage, true);
                ArrayList<String> list = bundle.getStringArrayList("sel_account_list");
                // A record is saved only when at least one account was passed. The count is the
                // list size, so three selected accounts record 3.
                if(list != null && !list.isEmpty()){
                    CommonResource.saveMigrateRecordToDb(getActivity(), OTPMigrateRecordEntry.Action.EXPORT, list.size());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    };

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mContext = getContext();
        mNextBtn = viewGroup.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(mOnNextBtnClicked);
        TextInputLayout pwCol1Til = viewGroup.findViewById(R.id.til_migration_code_col_1);
        TextInputLayout pwCol2Til = viewGroup.findViewById(R.id.til_migration_code_col_2);
        TextInputEditText pwCol1Et = viewGroup.findViewById(R.id.tiel_migration_code_col_1);
        mPwCol2Et = viewGroup.findViewById(R.id.tiel_migration_code_col_2);
        pwCol1Et.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {
                // Accepts digits only, at least four. "1234" passes, while "123", "12.3" and
                // "12a4" fail.
                if (s.length() >= PW_LENGTH_LIMIT && s.toString().matches("\\d+")) {
                    pwCol1Til.setError(null);
                    // Field 1 also compares against field 2, so fixing field 1 after field 2 is
                    // filled can re-enable Next.
                    if(s.toString().equals(Objects.requireNonNull(mPwCol2Et.getText()).toString())) {
                        mNextBtn.setEnabled(true);
                        pwCol2Til.setError(null);
                    }else {//not match, disable button
                        // While field 2 is still empty, a valid field 1 already shows the mismatch
                        // error on field 2.
                        pwCol2Til.setError(mContext.getText(R.string.migration_code_col2_error_not_match));
                        mNextBtn.setEnabled(false);
                    }
                }else {
                    pwCol1Til.setError(mContext.getText(R.string.migration_code_col1_error_4_digit));
                    mNextBtn.setEnabled(false);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        mPwCol2Et.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {
                // Field 2 uses the same digit rule, but a short or non-digit entry shows the
                // mismatch message rather than the four-digit one.
                if (s.length() >= PW_LENGTH_LIMIT && s.toString().matches("\\d+")) {
                    // For example, "1234" and "1234" enable Next, while "1234" and "12345" disable
                    // it.
                    if(s.toString().equals(pwCol1Et.getText().toString())) {
                        pwCol2Til.setError(null);
                        mNextBtn.setEnabled(true);
                    }else {//not match, disable button
                        pwCol2Til.setError(mContext.getText(R.string.migration_code_col2_error_not_match));
                        mNextBtn.setEnabled(false);
                    }
                }else {
                    pwCol2Til.setError(mContext.getText(R.string.migration_code_col2_error_not_match));
                    mNextBtn.setEnabled(false);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_migration_code;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.migrate_export_account);
    }

    @Override
    public String getActionBarSubtitleString() {
        // A null subtitle means the action bar shows no subtitle for this page.
        return null;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // This page reports no options menu, and its menu callbacks do nothing.
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration conf) {

    }
}
