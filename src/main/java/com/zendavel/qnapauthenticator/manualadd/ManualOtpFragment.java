/*
 * Lets the user type an account name and a secret key, and returns them to the calling activity in
 * a result intent once the key passes a Base32 check of at least 16 characters. init stores the
 * context before initUI wires the views, and initUI also creates the preferences editor that
 * setGuideDialogVisibility later uses to remember whether the help guide is shown. The options
 * menu opens the guide or one of two batch dialogs. Each dialog loads the encrypted OTP list with
 * a key from OtpAesKeyManager, adds generated entries or removes a range of positions, saves the
 * list back and finishes the activity.
 */
package com.zendavel.qnapauthenticator.manualadd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class ManualOtpFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Extra keys under which onClick puts the typed account name and the upper-cased key in the
     * result intent.
     */
    public static final String RESULT_DATA_MANUAL_OTP_ACCOUNT = "manual_otp_account";
    public static final String RESULT_DATA_MANUAL_OTP_KEY = "manual_otp_key";
    private EditText mAccountEditTxt;
    private EditText mKeyEditTxt;
    private View mGuideDialog;
    private ViewGroup mRootView;
    private Button mFinishBtn;
    /**
     * Created in initUI and reused by setGuideDialogVisibility, so the guide can only be toggled
     * after initUI has run.
     */
    private SharedPreferences.Editor mPrefEditor;
    private Context mContext;
    @Override
    protected boolean init(ViewGroup containerView) {
        // initUI reads mContext for the preferences, so it must be set before that call.
        mContext = getContext();
        initUI(containerView);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_manual_otp;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qrcode_scanner, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Only the help item reports the event as handled; the batch items open their dialog and
        // still fall through to false.
        if (R.id.action_help == item.getItemId()) {
            setGuideDialogVisibility(true);
            return true;
        }
        if (R.id.action_add_batch == item.getItemId()) {
            showAddBatchDialog();
        }
        else if (R.id.action_delete_batch == item.getItemId()) {
            showDeleteBatchDialog();
        }
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.manually_otp_title);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_finish) {
            // An empty key does nothing and shows no error. The finish button is enabled only once
            // the account field has text.
            if (getActivity() != null && !TextUtils.isEmpty(mKeyEditTxt.getText())) {
                // Upper-casing with Locale.ROOT avoids locale-specific case rules, so lower-case
                // letters pass the Base32 check and go back upper-cased.
                String key = mKeyEditTxt.getText().toString().toUpperCase(Locale.ROOT);
                Pattern pattern = Pattern.compile("[^A-Z2-7]");
                Matcher matcher = pattern.matcher(key);
                // The key must be at least 16 characters and contain only Base32 characters (A-Z, 2-7).
                if (key.length() < 16 || matcher.find()) {
                    String errTitle = getString(R.string.otp_invalid_title);
                    String errMsg   = getString(R.string.otp_invalid_msg, key);
                    QBU_DialogManagerV2.showMessageDialog(getActivity(), errTitle, errMsg);
                    return;
                }
                Intent intent = new Intent();
                // The account name is returned exactly as typed, with no trimming, while the key
                // is returned upper-cased.
                intent.putExtra(RESULT_DATA_MANUAL_OTP_ACCOUNT, mAccountEditTxt.getText().toString());
                intent.putExtra(RESULT_DATA_MANUAL_OTP_KEY, key);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Both fields share this watcher, but only the account text decides the button state,
            // so text in the key field alone leaves the button disabled.
            boolean isAccountNotEmpty = !mAccountEditTxt.getText().toString().isEmpty();
            mFinishBtn.setEnabled(isAccountNotEmpty);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void initUI(ViewGroup containerView){
        mRootView = containerView;
        mFinishBtn = containerView.findViewById(R.id.btn_finish);
        if (mFinishBtn != null) {
            mFinishBtn.setOnClickListener(this);
            // The button starts disabled until the watcher sees account text.
            mFinishBtn.setEnabled(false);
        }
        mAccountEditTxt = containerView.findViewById(R.id.accountEditText);
        if (mAccountEditTxt != null) {
            mAccountEditTxt.addTextChangedListener(mTextWatcher);
        }
        mKeyEditTxt = containerView.findViewById(R.id.keyEditText);
        if (mKeyEditTxt != null) {
            mKeyEditTxt.addTextChangedListener(mTextWatcher);
        }
        mGuideDialog = containerView.findViewById(R.id.layout_opt_guide);
        ImageView guideClose = containerView.findViewById(R.id.iv_qrcode_close_guide);
        // Closing the guide saves show_otp_guide as false, so the guide stays hidden the next time
        // this screen opens.
        guideClose.setOnClickListener(v -> setGuideDialogVisibility(false));
        ViewGroup accountInfoLayout = containerView.findViewById(R.id.account_info);
        // Tapping anywhere on the account or key row, not only on the field itself, focuses that
        // field and raises the keyboard.
        accountInfoLayout.setOnClickListener(v -> openSoftInput(mAccountEditTxt));
        ViewGroup keyInfoLayout = containerView.findViewById(R.id.key_info);
        keyInfoLayout.setOnClickListener(v -> openSoftInput(mKeyEditTxt));

        SharedPreferences qnapAuthenticatorPrefers = mContext.getSharedPreferences("qnap_authenticator_preferences", Context.MODE_PRIVATE);
        mPrefEditor = qnapAuthenticatorPrefers.edit();
        // The guide shows by default and is hidden only when setGuideDialogVisibility has saved
        // false.
        boolean isShowMessage = qnapAuthenticatorPrefers.getBoolean("show_otp_guide", true);
        if (!isShowMessage){
            mGuideDialog.setVisibility(View.GONE);
        }
    }

    private void openSoftInput(EditText editText) {
        // Focuses the field even in touch mode, so the keyboard request targets a focused view.
        editText.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    private void setGuideDialogVisibility(boolean visibility) {
        if (mGuideDialog != null) {
            // The visibility change under the root view is animated rather than instant.
            TransitionManager.beginDelayedTransition(mRootView);
            // Asking to show a guide that is already visible shakes it instead, so pressing help
            // again draws attention to it. No preference is written in that case.
            if (mGuideDialog.getVisibility() == View.VISIBLE && visibility) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                mGuideDialog.startAnimation(animation);
            } else {
                mGuideDialog.setVisibility(visibility ? View.VISIBLE : View.GONE);
                mPrefEditor.putBoolean("show_otp_guide", visibility);
                // apply writes in the background. The saved value is what initUI reads on the next
                // visit.
                mPrefEditor.apply();
            }
        }
    }

    private void showAddBatchDialog() {
        // Reuses the batch dialog layout with only the end-index field left visible, hinted as the
        // highest entry number.
        View dialogView = View.inflate(mContext, R.layout.layout_add_batch_dialog, null);
        dialogView.findViewById(R.id.tiel_username).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tiel_password).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tiel_start_index).setVisibility(View.GONE);
        TextInputEditText endIndexEditText = dialogView.findViewById(R.id.tiel_end_index);
        endIndexEditText.setHint("Max num");
        // Adds entries numbered from the current count + 1 up to max num, never past 500. With 3
        // stored and max num 7, entries 4 to 7 are added and the toast says 4. Empty or
        // non-numeric text is refused with a toast, and nothing is added.
        QBU_DialogManagerV2.showMessageDialog(mContext, "Add batch", "Add OTP until max num exceed", dialogView, true, R.string.tutorial_go, (dialog, which) -> {
            String[] letters = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
            String[] groups = new String[] {"QNAP%20QTS", "Amazon", "Dropbox", "Google", "Microsoft"};
            SecretKey aesKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);
            int addCount = 0;
            int maxNum = 0;
            // Without an AES key the dialog simply closes. Nothing is loaded, saved or shown.
            if (aesKey != null) {
                ArrayList<OTPEntry> otpArrayList = OTPDatabaseHelper.loadDatabase(getContext(), aesKey);
                int currentOtpNum = otpArrayList.size();
                try {
                    // A parse failure returns after the load but before any save, so the stored
                    // list is unchanged.
                    maxNum = Integer.parseInt(endIndexEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext, "Max num is not a number.", Toast.LENGTH_LONG).show();
                    return;
                }
                // addCount rises with num in the loop header, so it equals the number of entries
                // built. If the stored count already reaches maxNum or the cap, the body never
                // runs, and the unchanged list is still saved with a toast reporting 0.
                for (int num = currentOtpNum + 1; num <= maxNum && num <= DefineValue.MAX_OTP_ACCOUNT_NUM; ++num, ++addCount) {
                    // For num 23: onesDigit = 3, tensDigit = 2, giving label "c23", a secret ending
                    // in "3" and issuer groups[3], "Google". tensDigit stays within 0-9 and
                    // groupIndex within 0-4, so both array lookups stay in range.
                    int onesDigit = num % 10;
                    int tensDigit = (num / 10) % 10;
                    int groupIndex = num % 5;
                    // Each entry is parsed from an otpauth TOTP URI. The first group is written
                    // with %20 in place of its space, as URI encoding requires.
                    String qrcodeStr = "otpauth://totp/" + letters[tensDigit] + num + "?secret=HQPEKK7VSJF4AH5" + onesDigit + "&issuer=" + groups[groupIndex];
                    try {
                        OTPEntry entry = new OTPEntry(qrcodeStr);
                        otpArrayList.add(entry);
                    }
                    catch (Exception err) {
                        // A URI that OTPEntry rejects aborts the whole batch with an unchecked
                        // exception before anything is saved.
                        throw new RuntimeException(err);
                    }
                }
                // The whole list, old and new entries together, is written back with the same key.
                OTPDatabaseHelper.saveDatabase(mContext, otpArrayList, aesKey);
                Toast.makeText(mContext, addCount + " OTP are added.", Toast.LENGTH_LONG).show();
                // No result intent is set on this path, so the caller receives RESULT_CANCELED.
                getActivity().finish();
            }
        });
    }

    /**
     * Removes entries whose zero-based position lies in the inclusive range [start, end]. For 5
     * entries with start 1 and end 2, the 2nd and 3rd are removed and 3 remain. If start > end,
     * nothing is removed, but the list is still saved. An empty or non-numeric index is refused
     * with a toast, and nothing is removed or saved.
     */
    private void showDeleteBatchDialog() {
        // Same layout as the add dialog, here with both the start and end index fields shown.
        View dialogView = View.inflate(mContext, R.layout.layout_add_batch_dialog, null);
        dialogView.findViewById(R.id.tiel_username).setVisibility(View.GONE);
        dialogView.findViewById(R.id.tiel_password).setVisibility(View.GONE);
        TextInputEditText startIndexEditText = dialogView.findViewById(R.id.tiel_start_index);
        startIndexEditText.setVisibility(View.VISIBLE);
        TextInputEditText endIndexEditText = dialogView.findViewById(R.id.tiel_end_index);
        endIndexEditText.setVisibility(View.VISIBLE);
        QBU_DialogManagerV2.showMessageDialog(mContext, "Delete batch", "Delete OTP from startIdx to endIdx", dialogView, true, R.string.tutorial_go, (dialog, which) -> {
            SecretKey aesKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);
            int removedCount = 0;
            // A null key closes the dialog with nothing removed or saved.
            if (aesKey != null) {
                ArrayList<OTPEntry> otpArrayList = OTPDatabaseHelper.loadDatabase(getContext(), aesKey);
                int startIndex;
                int endIndex;
                try {
                    startIndex = Integer.parseInt(startIndexEditText.getText().toString());
                    endIndex = Integer.parseInt(endIndexEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext, "StartIdx and endIdx must be numbers.", Toast.LENGTH_LONG).show();
                    return;
                }
                Iterator<OTPEntry> iterator = otpArrayList.iterator();
                // index counts positions in the list as loaded and also rises past removed
                // entries, so the range refers to the original order. A negative start simply
                // covers from position 0. Removing through the iterator avoids the
                // ConcurrentModificationException that list.remove would raise mid-loop.
                int index = 0;
                while (iterator.hasNext()) {
                    iterator.next();
                    if (index >= startIndex && index <= endIndex) {
                        iterator.remove();
                        removedCount++;
                    }
                    index += 1;
                }
                OTPDatabaseHelper.saveDatabase(mContext, otpArrayList, aesKey);
                Toast.makeText(mContext, removedCount + " OTP are removed.", Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        });
    }
}
