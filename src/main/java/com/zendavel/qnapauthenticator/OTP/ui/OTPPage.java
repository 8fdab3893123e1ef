/*
 * Shows the saved one-time-password accounts in a RecyclerView backed by OTPAdapter, copies a
 * tapped code to the clipboard, and adds or bulk-imports entries, asking before it overwrites one
 * with the same label and issuer. init builds the views and adapter, restores or fetches the AES
 * key, and replays an entry or import list that arrived before the adapter existed. onResume
 * starts a one-second main-thread refresh of the codes and onPause stops it. In MainActivity, a
 * timer also shows an export-success banner and later hides it. Imports read the encrypted
 * database on a worker thread and post dialogs and saving back to the main looper. Hosted in
 * OTPActivity, a tap returns the code as the activity result and closes the screen; hosted in
 * MainActivity, rows can be dragged to reorder.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.OTP.Utility.Constants;
import com.zendavel.qnapauthenticator.OTP.Utility.EncryptionHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPEntryThumbnail;
import com.zendavel.qnapauthenticator.OTP.Utility.OtpAesKeyManager;
import com.zendavel.qnapauthenticator.OTP.Utility.Tools;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.ui.QAuthDialog;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.DefineValue;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperCallback;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.zendavel.qnapauthenticator.main.BaseTabFragment;
import com.zendavel.qnapauthenticator.main.MainActivity;
import com.zendavel.qnapauthenticator.setting.SystemConfig;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.toast.QBU_Snackbar;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

/**
 * mAdapter stays null until init calls setupRecyclerView; the public addOtpEntry and
 * importEntryList rely on that null to park their input for init to replay.
 */
public class OTPPage extends BaseTabFragment {

    /**
     * 86,400,000 ms is 24 hours: the span after the latest export during which the banner shows
     * and the adapter stays in export mode.
     */
    private static final long EXPORT_SUCCESS_DISPLAY_TIME = 86400000L;
    protected OTPAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Cached in init and used for the clipboard, dialogs, key lookup and database access,
     * including from the import worker thread.
     */
    private Context mContext = null;
    /**
     * Created only when the host is MainActivity, so in other hosts drag requests are ignored.
     */
    private ItemTouchHelper mItemTouchHelper;

    private Group mNoSearchResultGroup;
    private Group mNoAccountGroup;
    private Group mNoAccountActivityGroup;
    private AppCompatButton mAddAccountBtn;
    private AppCompatButton mImportAccountBtn;
    private TextView mNoOtpTitle;
    private LinearLayout mExportSuccessLayout;
    protected AppCompatButton mExportNextStepBtn;
    /**
     * These protected views are null-checked in onItemSelectedCount, so a layout without them
     * still works.
     */
    protected TextView mSelectedCountTv;
    protected CheckBox mSelectAllCb;
    protected int mSelectedCount;

    /**
     * Only the KEYSTORE value makes updateEncryption fetch a key.
     */
    private Constants.EncryptionType mEncryptionType = Constants.EncryptionType.KEYSTORE;

    /**
     * Slots for an entry or import list delivered before the adapter existed; init replays them
     * once setupRecyclerView has run.
     */
    private OTPEntry mUnhandledEntry = null;
    private ArrayList<OTPEntry> mUnhandledImportList = null;

    /**
     * mHandlerTask reposts itself every 1000 ms on this main-looper handler until stopUpdater
     * removes it.
     */
    private Handler mHandler;
    private Runnable mHandlerTask;
    /**
     * Created lazily when the banner is shown; a null handler means no expiry re-check is pending,
     * which keeps checkExportSuccessLayout from scheduling twice.
     */
    private Handler mCheckExportHandler;
    private Runnable mCheckExportTask;

    private final QAuthDialog mQAuthDialog = new QAuthDialog();

    private final OnStartDragListener mOnStartDragListener = viewHolder -> {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    };

    private final OnListEventListener<OTPEntry> mOnListEventListener = new OnListEventListener<OTPEntry>() {
        @Override
        public void onItemClicked(View view, OTPEntry data) {
            if (getActivity() instanceof OTPActivity) {
                // Spaces are removed before copying, so "123 456" is copied and returned as
                // "123456".
                String OTP = data.getCurrentOTP().replace(" ", "");
                Tools.copyToClipboard(mContext, OTP);
                if (getParentFragment() != null) {
                    // Snackbar errors are caught and printed so they cannot stop the code from
                    // being set as the result.
                    try {
                        QBU_Snackbar.showLong(getParentFragment().getView(), R.string.otp_is_copied, R.id.dashboard_sliding_tabs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The picking activity gets the code under the "otp_result" extra with RESULT_OK
                // and is then closed.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("otp_result", OTP);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            } else {
                String OTP = data.getCurrentOTP().replace(" ", "");
                Tools.copyToClipboard(mContext, OTP);
                if (getParentFragment() != null) {
                    try {
                        QBU_Snackbar.showLong(getParentFragment().getView(), R.string.otp_is_copied, R.id.dashboard_sliding_tabs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onNoteListChanged(ArrayList<OTPEntry> otpEntryArrayList) {
            // An empty list hides the RecyclerView and ends any action mode, since nothing is left
            // to edit.
            if (otpEntryArrayList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                if (mActionMode != null) {
                    mActionMode.finish();
                }

                if (getActivity() instanceof OTPActivity) {
                    mNoAccountActivityGroup.setVisibility(View.VISIBLE);
                    mNoOtpTitle.setText(getString(R.string.verify_other_no_otp_title));
                } else {
                    // During a search, an empty list means no match rather than no accounts, so
                    // the no-result group is shown instead.
                    if (isInSearchMode()) {
                        mNoAccountGroup.setVisibility(View.GONE);
                        mNoSearchResultGroup.setVisibility(View.VISIBLE);
                    } else {
                        mNoAccountGroup.setVisibility(View.VISIBLE);
                        mNoSearchResultGroup.setVisibility(View.GONE);
                    }
                }
            } else {
                // With entries present, all three empty-state groups are hidden so none overlaps
                // the list.
                mNoSearchResultGroup.setVisibility(View.GONE);
                mNoAccountGroup.setVisibility(View.GONE);
                mNoAccountActivityGroup.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // Outside search the menu is rebuilt so doPrepareOptionsMenu can recheck the item
            // count; in search it is left as it is.
            if (!isInSearchMode()) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

        }

        @Override
        public void onItemSelectedCount(int selectedCount) {
            mSelectedCount = selectedCount;
            if (mExportNextStepBtn != null) {
                // The next-step button is enabled only when at least one entry is selected.
                mExportNextStepBtn.setEnabled(selectedCount != 0);
            }
            if (mSelectedCountTv != null && mAdapter != null) {
                // Text is the label followed by selected/total, e.g. label + "3/10" for 3 of 10
                // items.
                String selectedString = getString(R.string.migrate_selected_accounts) + selectedCount + "/" + mAdapter.getItemCount();
                mSelectedCountTv.setText(selectedString);
            }
            if (mSelectAllCb != null && mAdapter != null) {
                // Select-all is checked only when every item is selected, e.g. 10 of 10; 0 of 0
                // also counts as all.
                boolean isSelectAll = selectedCount == mAdapter.getItemCount();
                mSelectAllCb.setChecked(isSelectAll);
            }
        }

        @Override
        public boolean isInSearchMode() {
            return OTPPage.this.isInSearchMode();
        }
    };

    /**
     * Tapping the export banner opens OTPMigrateMainActivity on its RECORD fragment.
     */
    protected final View.OnClickListener mOnExportSuccessClick = v -> {
        Intent intent = new Intent();
        intent.putExtra("actionFrag", OTPMigrateMainActivity.ActionFrag.RECORD);
        intent.setClass(getActivity(), OTPMigrateMainActivity.class);
        startActivity(intent);
    };


    @Override
    protected boolean init(ViewGroup container) {
        // The context must be set before setupRecyclerView, which builds the layout manager with
        // it.
        mContext = getContext();
        setupRecyclerView(container);

        // A key saved in the instance state is rebuilt into a SecretKey via EncryptionHelper, so
        // the adapter keeps the same key after recreation.
        if (mSavedInstanceState != null) {
            byte[] encKey = mSavedInstanceState.getByteArray("qnap_magic_encKey");
            if (encKey != null) {
                mAdapter.setEncryptionKey(EncryptionHelper.generateSymmetricKey(encKey));
            }
        }

        // Without a restored key, updateEncryption fetches the keystore key and also loads the
        // entries.
        if (mAdapter.getEncryptionKey() == null) {
            updateEncryption(null);
        }

        // Each tick redraws the whole list and updates time-based tokens; nothing runs until
        // startUpdater posts the task.
        mHandler = new Handler(Looper.getMainLooper());
        mHandlerTask = new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mAdapter.updateTimeBasedTokens();
                mHandler.postDelayed(this, 1000);
            }
        };

        // addOtpEntry clears mUnhandledEntry and the import worker clears mUnhandledImportList, so
        // a later init does not replay them.
        if (mUnhandledEntry != null) {
            addOtpEntry(mUnhandledEntry);
        }
        if (mUnhandledImportList != null) {
            importEntryList(mUnhandledImportList);
        }

        return true;
    }

    @Override
    protected void onActionModeEnabled(ActionMode actionMode) {
        // The title fills the edit format with the tab name, and the adapter switches into its
        // editing mode until onActionModeDisabled.
        actionMode.setTitle(getString(R.string.main_tab_title_edit, getString(R.string.main_tab_otp)));
        mAdapter.setActionMode(true);
    }


    @Override
    protected void onActionModeDisabled() {
        mAdapter.setActionMode(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a changed setting applies when the user returns; with
        // capture off, FLAG_SECURE blocks screenshots of the codes.
        if (SystemConfig.SCREEN_CAPTURE) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Either path reloads the entries, so changes saved while paused (for example by an
        // import) appear on return.
        if (mAdapter.getEncryptionKey() == null) {
            updateEncryption(null);
        } else {
            mAdapter.loadEntries();
        }
        // post runs the tick right away and then every second; onPause stops it.
        startUpdater();

        if (getActivity() instanceof MainActivity) {
            checkExportSuccessLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers are stopped so no tick updates the views while the fragment is paused.
        stopUpdater();
        stopCheckExportLayout();
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        super.doPrepareOptionsMenu(menu);
        // In search only the search item shows; otherwise the login-request item is always hidden
        // and the rest show only when the adapter has entries.
        boolean menuEnabled = mAdapter != null && mAdapter.getItemCount() > 0;
        for (int i = 0; i < menu.size(); i++) {
            if (isInSearchMode()) {
                menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_search);
            } else {
                if (menu.getItem(i).getItemId() == R.id.action_check_login_request) {
                    menu.getItem(i).setVisible(false);
                } else {
                    menu.getItem(i).setVisible(menuEnabled);
                }
            }
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.layout_otp_page;
    }

    @Override
    protected void onSearchTextChanged(String text) {
        if (mAdapter != null) {
            mAdapter.onSearchTextChanged(text);
        }
    }


    @Override
    protected String getSearchKeyword() {
        // Returns null before init has created the adapter.
        if (mAdapter == null) {
            return null;
        }
        return mAdapter.getSearchKeyword();
    }

    public void stopUpdater() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mHandlerTask);
        }
    }

    public void startUpdater() {
        if (mHandler != null) {
            mHandler.post(mHandlerTask);
        }
    }

    /**
     * Parks the entry if the adapter is missing, rejects it at the account limit, and skips the
     * duplicate check for an empty issuer and for two fixed issuer patterns. A label and issuer
     * match asks before overwriting; otherwise the entry is added.
     */
    public void addOtpEntry(OTPEntry otpEntry) {
        if (mAdapter == null) {
            mUnhandledEntry = otpEntry;
            return;
        }
        // Cleared before it is handled, so a later init does not replay this entry.
        mUnhandledEntry = null;
        ArrayList<OTPEntry> existedList = mAdapter.getEntryList();
        // At or above MAX_OTP_ACCOUNT_NUM a dialog is shown and the entry is dropped, not parked.
        if (existedList.size() >= DefineValue.MAX_OTP_ACCOUNT_NUM) {
            String title = mContext.getString(R.string.qcl_fail);
            String desc = mContext.getString(R.string.account_limit_exceeded_msg, mContext.getString(R.string.main_tab_otp), DefineValue.MAX_OTP_ACCOUNT_NUM);
            mQAuthDialog.showMessageDialog(mContext, title, desc, R.string.ok, null);
            return;
        }

        try {
            if (TextUtils.isEmpty(otpEntry.getIssuer())) {
                mAdapter.addEntry(otpEntry);
                if (getParentFragment() != null) {
                    QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_added, R.id.dashboard_sliding_tabs);
                }
                return;
            }
            // The issuer is lowercased with Locale.ROOT and its spaces removed, e.g. "My Server"
            // becomes "myserver". Issuers with the checked prefix, other than the QNAPAccount
            // thumbnail name, are added without a duplicate check.
            String newIssuer = otpEntry.getIssuer().toLowerCase(Locale.ROOT).replace(" ", "");
            if (newIssuer.startsWith("qnap") && !newIssuer.equalsIgnoreCase(OTPEntryThumbnail.EntryThumbnails.QNAPAccount.name())) {
                //skip check
                mAdapter.addEntry(otpEntry);
                if (getParentFragment() != null) {
                    QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_added, R.id.dashboard_sliding_tabs);
                }
                return;
            }
            // The second exempt issuer is compared with its spaces removed and case ignored.
            if (newIssuer.equalsIgnoreCase("Synology DSM".replace(" ", ""))) {
                //skip check
                mAdapter.addEntry(otpEntry);
                if (getParentFragment() != null) {
                    QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_added, R.id.dashboard_sliding_tabs);
                }
                return;
            }
            // Here label and issuer are compared exactly and case-sensitively, unlike the
            // exemption tests; a match offers to overwrite index i, cancel adds nothing, and the
            // early return keeps the entry from also being appended.
            for (int i = 0; i < existedList.size(); i++) {
                OTPEntry oriOtp = existedList.get(i);
                if (oriOtp.getLabel().equals(otpEntry.getLabel()) && oriOtp.getIssuer().equals(otpEntry.getIssuer())) {
                    String title = mContext.getString(R.string.otp_account_already_exist_title);
                    String desc = mContext.getString(R.string.otp_account_already_exist_msg, otpEntry.getIssuer(), otpEntry.getLabel());
                    int finalI = i;
                    DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                        mAdapter.updateEntry(otpEntry, finalI);
                    };
                    mQAuthDialog.showMessageDialog(mContext, title, desc, R.string.str_overwrite, positiveListener, R.string.cancel, null);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        mAdapter.addEntry(otpEntry);
        if (getParentFragment() != null) {
            QBU_Snackbar.showLong(getParentFragment().getView(), R.string.finish_account_added, R.id.dashboard_sliding_tabs);
        }

    }

    /**
     * Parks the list if the adapter is missing; otherwise a worker thread loads the saved database
     * and splits the imports into new entries and overwrites keyed by saved index. It then posts
     * either the import itself or a skip-or-overwrite dialog to the main thread.
     */
    public void importEntryList(ArrayList<OTPEntry> importEntryList) {
        if (mAdapter == null) {
            mUnhandledImportList = importEntryList;
            return;
        }
        // The handler is bound to the main looper so the worker can post dialogs and saving back
        // to the UI thread.
        Handler checkHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            mUnhandledImportList = null;
            // Without a key the import is abandoned with no message, and the parked list has
            // already been cleared.
            SecretKey encryptionKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);
            if (encryptionKey == null) {
                return;
            }
            // Duplicates are judged against the list read from the database with this key.
            ArrayList<OTPEntry> crtOtpList = OTPDatabaseHelper.loadDatabase(mContext, encryptionKey);
            DebugLog.log("OTP import size:" + importEntryList.size());
            DebugLog.log("OTP existed size:" + crtOtpList.size());
            Map<Integer, OTPEntry> overWriteOtpMap = new HashMap<>();
            ArrayList<OTPEntry> unduplicateOtpList = new ArrayList<>();
            // Imported entries are compared only with saved entries, never with each other, so two
            // equal imports both end up added.
            for (int i = 0; i < importEntryList.size(); i++) {
                OTPEntry otpEntry = importEntryList.get(i);
                if (TextUtils.isEmpty(otpEntry.getIssuer())) {
                    unduplicateOtpList.add(otpEntry);
                    continue;
                }
                String newIssuer = otpEntry.getIssuer().toLowerCase(Locale.ROOT).replace(" ", "");
                if (newIssuer.startsWith("qnap") && !newIssuer.equalsIgnoreCase(OTPEntryThumbnail.EntryThumbnails.QNAPAccount.name())) {
                    //skip check
                    unduplicateOtpList.add(otpEntry);
                    continue;
                }
                if (newIssuer.equalsIgnoreCase("Synology DSM".replace(" ", ""))) {
                    //skip check
                    unduplicateOtpList.add(otpEntry);
                    continue;
                }

                boolean isAlreadyExist = false;
                for (int j = 0; j < crtOtpList.size(); j++) {
                    OTPEntry oriOtp = crtOtpList.get(j);
                    if (oriOtp.getLabel().equals(otpEntry.getLabel()) && oriOtp.getIssuer().equals(otpEntry.getIssuer())) {
                        isAlreadyExist = true;
                        // The key is the index j in crtOtpList, so an overwrite can replace that
                        // slot in place; the inner loop stops at the first match.
                        overWriteOtpMap.put(j, otpEntry);
                        break;
                    }
                }
                if (!isAlreadyExist) {
                    unduplicateOtpList.add(otpEntry);
                }
            }
            DebugLog.log("Import OTP duplicate size:" + overWriteOtpMap.size());
            DebugLog.log("Import OTP unduplicate size:" + unduplicateOtpList.size());
            // With no conflicts, the import runs directly without asking.
            if (overWriteOtpMap.isEmpty()) {
                checkHandler.post(() -> {
                    doImportOtpList(crtOtpList, unduplicateOtpList, overWriteOtpMap, false);
                });
            } else {
                // Index 0 is skip and index 1 is overwrite; skip is preselected, the dialog cannot
                // be dismissed by back, and the negative button has no listener, so cancel imports
                // nothing.
                String[] exportWayList = new String[]{mContext.getString(R.string.otp_skip), mContext.getString(R.string.str_overwrite)};
                DialogInterface.OnClickListener dialogOnClick = (dialog, which) -> {
                    // Only a which of 1 selects overwrite; any other value imports just the new
                    // entries.
                    boolean isOverwrite = which == 1;
                    doImportOtpList(crtOtpList, unduplicateOtpList, overWriteOtpMap, isOverwrite);
                };

                checkHandler.post(() -> {
                    QBU_DialogMgr.getInstance()
                            .createDialog(mContext, QBU_DialogDef.SingleChoiceDialog)
                            .setTitle(mContext.getString(R.string.migrate_account_already_exist_title))
                            .setSubtitle(mContext.getString(R.string.migrate_account_already_exist_msg) + "\n" + mContext.getString(R.string.migrate_account_already_exist_overwrite_msg))
                            .setMessageList(exportWayList)
                            .setSelectIndex(0)
                            .setCancelable(false)
                            .setPositiveBtnStringResId(R.string.migrate_continue_scan)
                            .setNegativeBtnStringResId(R.string.cancel)
                            .setSingleChoiceClickListener(null)
                            .setPositiveBtnClickListener(dialogOnClick)
                            .setNegativeBtnClickListener(null)
                            .setShowPositiveBtn(true)
                            .setShowNegativeBtn(true)
                            .show();
                });
            }
        });
        // shutdown lets the one submitted task finish and then frees the thread.
        executor.shutdown();
    }

    /**
     * Runs on the main thread, posted by the worker or called from the dialog listener. It applies
     * overwrites in place, appends new entries, saves the whole list, and records an IMPORT with
     * the count. Example: 5 saved, overwrites {1:X, 3:Y}, 2 new; overwrite saves 7 and reports 4,
     * while skip saves 7 and reports 2.
     */
    private void doImportOtpList(@NonNull ArrayList<OTPEntry> crtOtpList, @NonNull ArrayList<OTPEntry> unduplicateOtpList, @NonNull Map<Integer, OTPEntry> overWriteOtpMap, boolean isOverwrite) {
        //do import
        SecretKey encryptionKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);
        if (encryptionKey == null) {
            return;
        }
        int overwriteCount = 0;
        if (isOverwrite) {
            for (Map.Entry<Integer, OTPEntry> entry : overWriteOtpMap.entrySet()) {
                crtOtpList.set(entry.getKey(), entry.getValue());
                DebugLog.log("Idx " + entry.getKey() + " OTP will be overwrite");
            }
            overwriteCount = overWriteOtpMap.size();
        }
        crtOtpList.addAll(unduplicateOtpList);
        int totalImport = overwriteCount + unduplicateOtpList.size();
        OTPDatabaseHelper.saveDatabase(mContext, crtOtpList, encryptionKey);
        CommonResource.saveMigrateRecordToDb(getActivity(), OTPMigrateRecordEntry.Action.IMPORT, totalImport);

        // Any count other than 1, including 0, uses the plural message.
        if (totalImport != 1) {
            String messageStr = String.format(getString(R.string.migrate_import_many_success), totalImport);
            QBU_Snackbar.showLong(getParentFragment().getView(), messageStr, R.id.dashboard_sliding_tabs);
        } else {
            QBU_Snackbar.showLong(getParentFragment().getView(), getString(R.string.migrate_import_one_success), R.id.dashboard_sliding_tabs);
        }
        DebugLog.log("Successfully imported " + totalImport + " accounts");
        // Reloads so the list reflects the database just saved.
        if (mAdapter != null) {
            mAdapter.loadEntries();
        }
    }

    private void setupRecyclerView(ViewGroup container) {
        FragmentActivity activity = getActivity();


        mRecyclerView = container.findViewById(R.id.note_recycler_view);
        // Both empty-state buttons share mOnAddAccountBtnClick, and the list uses a fixed size
        // with a vertical LinearLayoutManager.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mNoSearchResultGroup = container.findViewById(R.id.group_no_search_result);

        mNoAccountGroup = container.findViewById(R.id.group_no_otp);
        mNoAccountActivityGroup = container.findViewById(R.id.group_no_otp_activity);
        mAddAccountBtn = container.findViewById(R.id.btn_no_otp_add);
        mAddAccountBtn.setOnClickListener(mOnAddAccountBtnClick);

        mImportAccountBtn = container.findViewById(R.id.btn_no_otp_import);
        mImportAccountBtn.setOnClickListener(mOnAddAccountBtnClick);
        mNoOtpTitle = container.findViewById(R.id.tv_no_otp_title);

        mExportSuccessLayout = container.findViewById(R.id.layout_export_success);
        mExportSuccessLayout.setOnClickListener(mOnExportSuccessClick);

        // The adapter must exist before the touch helper is attached and before
        // checkExportSuccessLayout, which returns early without it.
        mAdapter = new OTPAdapter(activity, mOnStartDragListener, mOnListEventListener);

        if (getActivity() instanceof MainActivity) {
            ItemTouchHelperCallback callback = new ItemTouchHelperCallback(mAdapter, this);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }

        mRecyclerView.setAdapter(mAdapter);

        if (getActivity() instanceof MainActivity) {
            checkExportSuccessLayout();
        }
    }

    /**
     * Only the KEYSTORE type fetches a key; if none comes back, the adapter keeps its current key,
     * and the entries are loaded either way.
     */
    private void updateEncryption(byte[] secretKey) {
        SecretKey backupAesKey = null;
        if (mEncryptionType == Constants.EncryptionType.KEYSTORE) {
            backupAesKey = OtpAesKeyManager.getInstance().getOrCreateAesKeyWithBackup(mContext);
        }
        if (backupAesKey != null) {
            mAdapter.setEncryptionKey(backupAesKey);
        }
        mAdapter.loadEntries();
    }

    private void stopCheckExportLayout() {
        if (mCheckExportHandler != null) {
            // Nulling the handler lets the next check create a fresh handler and schedule a new
            // expiry.
            mCheckExportHandler.removeCallbacks(mCheckExportTask);
            mCheckExportHandler = null;
        }
    }

    /**
     * Each call hides the banner and clears export mode first, then finds the first EXPORT record
     * in the loaded list and shows the banner only if its time is more than 0 and less than 24
     * hours ago. Example: exported 20 hours ago gives a diff of 72,000,000 ms, so the banner shows
     * and a re-check runs 14,400,000 ms later to hide it.
     */
    private void checkExportSuccessLayout() {
        if (mAdapter == null || mExportSuccessLayout == null) {
            return;
        }
        // Stopping first leaves at most one pending re-check, including when the re-check itself
        // calls back into this method.
        stopCheckExportLayout();
        mExportSuccessLayout.setVisibility(View.GONE);
        mAdapter.setIsInExportMode(false);
        ArrayList<OTPMigrateRecordEntry> recordList = OTPDatabaseHelper.loadMigrateRecordDb(getActivity());
        if (recordList == null || recordList.isEmpty()) {
            return;
        }
        Date currentDate = CommonResource.getDate(CommonResource.getCurrentDateTime());
        Date lastExportDate = null;
        for (OTPMigrateRecordEntry recordEntry : recordList) {
            if (recordEntry.getAction() == OTPMigrateRecordEntry.Action.EXPORT) {
                lastExportDate = CommonResource.getDate(recordEntry.getDatetime());
                break;
            }
        }
        // A record time or current time that cannot be parsed leaves the banner hidden.
        if (lastExportDate == null || currentDate == null) {
            return;
        }
        long diff = currentDate.getTime() - lastExportDate.getTime();
        // A diff of 0 or less, such as a record dated in the future, keeps the banner hidden.
        if (diff > 0 && diff < EXPORT_SUCCESS_DISPLAY_TIME) {
            mExportSuccessLayout.setVisibility(View.VISIBLE);
            mAdapter.setIsInExportMode(true);
            if (mCheckExportHandler == null) {
                mCheckExportHandler = new Handler(Looper.getMainLooper());
                mCheckExportTask = new Runnable() {
                    @Override
                    public void run() {
                        checkExportSuccessLayout();
                    }
                };
                mCheckExportHandler.postDelayed(mCheckExportTask, EXPORT_SUCCESS_DISPLAY_TIME - diff);
            }
        }

    }
}
