/*
 * Backs a RecyclerView that shows NasAccount rows (from the server controller) and QCloudAccount
 * rows (from the Room database) in one list. loadAllAccounts or loadNasAccounts refills the two
 * source lists on a background thread. It then posts entriesChanged to the main thread, which
 * merges the source lists into mDisplayedEntries. The merged list follows the order saved in
 * preferences and is filtered by the search keyword. Dragging swaps displayed entries and saves
 * the new order at once. Action mode shows the sort and edit controls, and the edit popup renames
 * or removes the chosen account.
 */
package com.zendavel.qnapauthenticator.boundaccount.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.boundaccount.Data.BoundAccount;
import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.JavaCoroutineAgent;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperAdapter;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperViewHolder;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb;
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.Level0Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoundAccountAdapter extends RecyclerView.Adapter<BoundAccountAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter{
    /**
     * This flag is static, so every adapter instance shares it. On the first load every NasAccount
     * is marked loading so its row shows a spinner. The first load then clears the flag, and so
     * does any qid-filtered load.
     */
    public static boolean mIsFirstLoad = true;
    private final Context mContext;
    private final QBW_ServerController mServerController;
    /**
     * mNasAccounts and mQCloudAccounts are the unfiltered source lists. mDisplayedEntries is the
     * ordered, filtered list that all adapter positions refer to.
     */
    private final ArrayList<NasAccount> mNasAccounts = new ArrayList<>();
    private final ArrayList<QCloudAccount> mQCloudAccounts = new ArrayList<>();
    private final ArrayList<BoundAccount> mDisplayedEntries = new ArrayList<>();
    private boolean mIsInActionMode = false;
    /**
     * Kept in lowercase (Locale.ROOT). Its starting value is empty, and String.contains("") is
     * true, so no row is filtered out until a keyword is set.
     */
    private String mSearchKeyword = "";
    private final OnStartDragListener mDragStartListener;
    private final OnListEventListener<BoundAccount> mListChangedListener;

    public BoundAccountAdapter(Context context, OnStartDragListener dragStartListener, OnListEventListener<BoundAccount> onListChangedListener) {
        mServerController = new QBW_ServerController(context);
        mContext = context;
        mDragStartListener = dragStartListener;
        mListChangedListener = onListChangedListener;
        // Stable ids come from getItemId, which hashes each account's list id. The same account
        // therefore keeps its id across reorders and reloads.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_bound_account_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        BoundAccount account = mDisplayedEntries.get(position);
        holder.tvLabel.setText(account.getAccountLabel());
        holder.tvUserName.setText(account.getAccountUserName());
        // A press in the sort area starts a drag through the listener. Returning false lets the
        // touch go on to other handlers.
        holder.viewSortArea.setOnTouchListener((v, event) -> {
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && mDragStartListener != null) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });
        // In action mode the sort and edit controls appear and a row tap does nothing. The sort
        // handle stays hidden while the listener reports search mode.
        int sortViewVisibility = mIsInActionMode ? View.VISIBLE : View.GONE;
        holder.itemView.setClickable(!mIsInActionMode);
        holder.ivSort.setVisibility(mIsInActionMode && !mListChangedListener.isInSearchMode() ? View.VISIBLE : View.GONE);
        holder.viewSortArea.setVisibility(sortViewVisibility);
        holder.ivEdit.setVisibility(sortViewVisibility);
        holder.viewEditArea.setVisibility(sortViewVisibility);
        // The selector background is restored only outside action mode. Inside action mode the
        // drag callbacks of ItemViewHolder set the background.
        if (!mIsInActionMode)
            holder.itemView.setBackgroundResource(R.drawable.list_item_selector_effect);
        holder.viewEditArea.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.edit_account_list, popup.getMenu());
            // The listener captures the account bound at this moment. A rename or remove acts on
            // that object, not on whatever sits at the position later.
            popup.setOnMenuItemClickListener(new OnEditItemClickListener(account));
            popup.show();
        });
        holder.itemView.setOnClickListener((view) -> {
            if (mListChangedListener !=  null)
                mListChangedListener.onItemClicked(view, account);
        });
        if (account instanceof NasAccount) {
            NasAccount nasAccount = (NasAccount) account;
            CommonResource.showDeviceIcon(mContext, holder.ivAccountIcon, nasAccount.getDisplayModelName());
            // Belong types -1 to 5 each map to an icon, and -1 clears it. Any other value leaves
            // whatever image the recycled holder showed before.
            if(nasAccount.getCloudDeviceBelongType() == -1)
                holder.ivCloudIcon.setImageResource(0);
            else if(nasAccount.getCloudDeviceBelongType() == 0)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_mine_nas);
            else if(nasAccount.getCloudDeviceBelongType() == 1)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_share_nas);
            else if(nasAccount.getCloudDeviceBelongType() == 2)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_mine_nas_disable);
            else if(nasAccount.getCloudDeviceBelongType() == 3)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_share_nas_disable);
            else if(nasAccount.getCloudDeviceBelongType() == 4)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_org);
            else if(nasAccount.getCloudDeviceBelongType() == 5)
                holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_org_disable);

            // error code 1 leaves the error status icon as it is
            if(1 != nasAccount.getLoginErrorCode()) {
                // Any non-zero code other than 1 shows the error icon, but only outside action
                // mode and only when a listener exists. Code 0 hides it.
                if (nasAccount.getLoginErrorCode() != 0 && !mIsInActionMode && mListChangedListener != null) {
                    holder.ivErrorStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.ivErrorStatus.setVisibility(View.GONE);
                }
            }
        }
        else if (account instanceof QCloudAccount) {
            // A QCloud row clears the error and cloud icons so that views left by an earlier NAS
            // binding of this recycled holder don't show.
            holder.ivErrorStatus.setVisibility(View.GONE);
            holder.ivAccountIcon.setImageResource(R.drawable.ic_icon_account_otp_qnap_ac);
            holder.ivCloudIcon.setImageResource(0);
        }
        // should not be loading while in action mode, e.g. when user taps the edit button.
        int visibility = account.isAccountLoading() && !mIsInActionMode ? View.VISIBLE : View.GONE;
        holder.groupLoading.setVisibility(visibility);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the hashCode of the account's list id string.
        return mDisplayedEntries.get(position).getAccountListId().hashCode();
    }

    @Override
    public int getItemCount() {
        return mDisplayedEntries.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A -1 position skips the swap. The listener, the order save and notifyItemMoved still run
        // in that case. Because saveEntriesOrder runs on every move, the dragged order is written
        // to preferences at once.
        if (fromPosition != -1 && toPosition != -1) {
            Collections.swap(mDisplayedEntries, fromPosition, toPosition);
        }
        if (mListChangedListener != null) {
            mListChangedListener.onNoteListChanged(mDisplayedEntries);
        }
        saveEntriesOrder();
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Returns -1 when the account isn't in the displayed list, for example when the search filters
     * it out.
     */
    public int getItemPosition(NasAccount account) {
        return searchItemPosition(mDisplayedEntries, account);
    }

    public void updateItem(int position, NasAccount account, boolean alsoUpdateDB)
    {
        // A position past the end, or -1, is logged and ignored. Other negative values are not
        // checked.
        if (position >= mDisplayedEntries.size() || position == -1) {
            DebugLog.log("Nas account position is out of index");
            return;
        }

        // The matching object in the source list is replaced as well. Without this, the next
        // entriesChanged would rebuild the row from the old object.
        int accountListPosition = mNasAccounts.indexOf(account);
        if (accountListPosition != -1)
            mNasAccounts.set(accountListPosition, account);

        mDisplayedEntries.set(position, account);
        if (alsoUpdateDB)
            mServerController.updateServer(account.getUniqueID(), account);
        notifyItemChanged(position);
    }

    public void saveAndRefresh() {
        // Reloads both sources and then, on the main thread after entriesChanged, saves the order.
        // New accounts (appended at the end) and removed ones are then reflected in the stored id
        // list.
        loadAllAccounts(this::saveEntriesOrder);
    }

    public ArrayList<BoundAccount> getAccountList() {
        // return the reference, not a copy
        return mDisplayedEntries;
    }

    /**
     * Accounts missing from their source list are ignored. Otherwise the account leaves memory and
     * its store (server controller or Room), then the whole list reloads and the order is saved
     * again.
     */
    public void removeAccount(BoundAccount entry) {
        if (entry instanceof NasAccount) {
            NasAccount account = (NasAccount) entry;
            if (mNasAccounts.contains(account)) {
                mNasAccounts.remove(account);
                mServerController.deleteServer(account.getUniqueID());
                Level0Logger.log("NasAccount " + account.getUniqueID() + " removed", Level0Logger.LogFormatStyle.TIME_ONLY);
                saveAndRefresh();
            }
        }
        else if (entry instanceof QCloudAccount) {
            QCloudAccount account = (QCloudAccount) entry;
            if (mQCloudAccounts.contains(account)) {
                mQCloudAccounts.remove(account);
                // The Room delete runs through JavaCoroutineAgent before saveAndRefresh reloads
                // the QCloud accounts.
                JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> {
                    QAuthRoomDb roomDb = QAuthRoomDb.Companion.invoke(mContext);
                    return roomDb.qCloudAccounts().deleteSuspend(account.getUid(), continuation);
                });
                Level0Logger.log("QCloudAccount " + account.getUid() + " removed", Level0Logger.LogFormatStyle.TIME_ONLY);
                saveAndRefresh();
            }
        }
    }

    /**
     * Rebinds every row so that each onBindViewHolder applies the new action-mode visibility and
     * clickability.
     */
    public void setActionMode(boolean isActionMode) {
        mIsInActionMode = isActionMode;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per holder. onItemSelected and onItemClear colour the row while
     * a drag is in progress.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView tvUserName;
        public final TextView tvLabel;
        public final TextView tvErrorMsg;
        public final ImageView ivAccountIcon;
        public final ImageView ivCloudIcon;
        public final ImageView ivSort;
        public final ImageView ivEdit;
        public final ImageView ivErrorStatus;
        public final View viewEditArea;
        public final View viewSortArea;
        public final Guideline glRight;
        public final View groupLoading;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tv_bound_account_user_name);
            tvLabel = itemView.findViewById(R.id.tv_bound_account_label);
            tvErrorMsg = itemView.findViewById(R.id.tv_bound_account_error_msg);
            ivAccountIcon = itemView.findViewById(R.id.iv_bound_account_icon);
            ivCloudIcon = itemView.findViewById(R.id.iv_cloud_icon);
            ivSort = itemView.findViewById(R.id.iv_bound_account_sort);
            ivEdit = itemView.findViewById(R.id.iv_bound_account_action_edit);
            ivErrorStatus = itemView.findViewById(R.id.iv_bound_account_error_status);
            viewEditArea = itemView.findViewById(R.id.view_bound_account_action_edit_click_area);
            viewSortArea = itemView.findViewById(R.id.view_bound_account_action_sort_touch_area);
            glRight = itemView.findViewById(R.id.guide_bound_account_right_divide);
            groupLoading = itemView.findViewById(R.id.group_loading);
            // Long press is turned off, so drag starts only from the sort area's touch listener.
            itemView.setLongClickable(false);
        }
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundResource(R.color.default_list_row_bg);
        }
    }

    /**
     * Returns the index of the first entry equal to item, or -1 when none matches.
     */
    private int searchItemPosition(ArrayList<BoundAccount> list, BoundAccount item) {
        int index = list.indexOf(item);
        if (index == -1) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(item)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Synchronized with the two load methods, so the source lists aren't merged while a background
     * load is refilling them. Accounts are keyed by list id, with NAS accounts first, so a
     * QCloudAccount with the same id replaces a NAS one. Saved ids are placed in their stored
     * order and the rest are appended in HashMap order. For example, saved [b, a] with accounts a,
     * b, c gives [b, a, c]. Entries whose label and user name both lack the keyword are then
     * removed.
     */
    private synchronized void entriesChanged() {
        Map<String, BoundAccount> map = new HashMap<>();
        for (NasAccount account : mNasAccounts) {
            map.put(account.getAccountListId(), account);
        }
        for (QCloudAccount account : mQCloudAccounts) {
            map.put(account.getAccountListId(), account);
        }
        ArrayList<String> uuidList = CommonResource.getArrayListFromPref(mContext, "bound_account_unique_id_list");
        mDisplayedEntries.clear();
        if (uuidList != null) {
            for (String uuid : uuidList) {
                if (map.containsKey(uuid)) {
                    mDisplayedEntries.add(map.get(uuid));
                    // Removing the key means a duplicate id in the stored list is added only once.
                    // It also leaves in the map only accounts that have no saved position.
                    map.remove(uuid);
                }
            }
        }
        mDisplayedEntries.addAll(map.values());

        // this filters the list when user searches by keyword
        mDisplayedEntries.removeIf(bound ->
                !bound.getAccountLabel().toLowerCase(Locale.ROOT).contains(mSearchKeyword) &&
                        !bound.getAccountUserName().toLowerCase(Locale.ROOT).contains(mSearchKeyword));

        notifyDataSetChanged();

        if (mListChangedListener != null) {
            mListChangedListener.onNoteListChanged(mDisplayedEntries);
        }
    }

    /**
     * Writes the displayed ids in order under the same preference key that entriesChanged reads.
     * During a search only the visible entries are written.
     */
    public void saveEntriesOrder() {
        ArrayList<String> uuidList = new ArrayList<>();
        for (BoundAccount account : mDisplayedEntries) {
            uuidList.add(account.getAccountListId());
        }
        CommonResource.saveArrayListToPref(mContext, uuidList, "bound_account_unique_id_list");
    }

    /**
     * Each call makes a new single-thread executor, and shutdown lets that thread end once the
     * task finishes. Both source loads run off the main thread. entriesChanged and
     * postLoadingAction run on the main looper, in that order.
     */
    public void loadAllAccounts(Runnable postLoadingAction) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit (
                () -> {
                    loadNasAccountsInternal("");
                    loadQCloudAccountsInternal();
                    if (mIsFirstLoad)
                    {
                        for (NasAccount account : mNasAccounts)
                            account.setLoading(true);
                        mIsFirstLoad = false;
                    }
                    handler.post(() -> {
                        entriesChanged();
                        if(postLoadingAction != null) {
                            postLoadingAction.run();
                        }
                    });
                });
        executor.shutdown();
    }

    /**
     * Same flow as loadAllAccounts, but only the NAS list is reloaded. mQCloudAccounts keeps its
     * current contents for the merge.
     */
    public void loadNasAccounts(String qid, Runnable postLoadingAction) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit (
            () -> {
                loadNasAccountsInternal(qid);
                if (mIsFirstLoad)
                {
                    for (NasAccount account : mNasAccounts)
                        account.setLoading(true);
                    mIsFirstLoad = false;
                }
                handler.post(() -> {
                    entriesChanged();
                    if(postLoadingAction != null) {
                        postLoadingAction.run();
                    }
                });
            });
        executor.shutdown();
    }

    /*
        An empty qid loads all servers; otherwise only the servers matching the qid that have a username.
     */
    private synchronized void loadNasAccountsInternal(String qid) {
        ArrayList<QCL_Server> serverList;
        if(TextUtils.isEmpty(qid)) {
            serverList = mServerController.getServerList();
        }
        else{
            QidController qidController = new QidController(mContext);
            serverList = qidController.getMatchingServerList(qid);
            mIsFirstLoad = false;
            serverList.removeIf(server -> TextUtils.isEmpty(server.getUsername()));
        }

        // Existing NasAccount objects are reused by unique id and updated in place, so in-memory
        // state such as the loading flag survives a reload. Servers seen for the first time become
        // new accounts with the AUTH operation type. Accounts absent from serverList are dropped.
        Map<String, NasAccount> map = new HashMap<>();
        for (NasAccount account : mNasAccounts)
            map.put(account.getUniqueID(), account);

        mNasAccounts.clear();

        for (QCL_Server server : serverList) {
            NasAccount account = map.get(server.getUniqueID());
            if (account != null) {
                // exist in memory cache
                account.update(server);
                account.updateQidInfo(server);
            } else {
                account = new NasAccount(server);
                account.setOperationType(NasAccount.OperationType.AUTH);
            }

            mNasAccounts.add(account);
        }

        DebugLog.log("CMNANDAU-918 - DB missing test - mNasAccounts count:" + mNasAccounts.size());
    }

    /**
     * Replaces the QCloud list with the Room query result. loadAllAccounts calls it on its
     * background thread, and it is synchronized with entriesChanged.
     */
    public synchronized void loadQCloudAccountsInternal() {
        QAuthRoomDb roomDb = QAuthRoomDb.Companion.invoke(mContext);
        List<QCloudAccount> qCloudAccounts = roomDb.qCloudAccounts().getAccountList();
        mQCloudAccounts.clear();
        mQCloudAccounts.addAll(qCloudAccounts);
    }

    /**
     * Uses the same matching rule as NasAccountController, but searches only the displayed
     * entries. An account hidden by the current search keyword is not found.
     */
    public NasAccount getMatchingNasAccount(String cuid, String mac0, String username) {
        for(BoundAccount entry : mDisplayedEntries) {
            if (entry instanceof NasAccount) {
                NasAccount account = (NasAccount) entry;
                if (account.getUsername().equalsIgnoreCase(username) &&
                        ( (!cuid.isEmpty() && cuid.equals(account.getCuid())) ||
                                !mac0.isEmpty() && mac0.equals(account.getMAC0())) ) {
                    return account;
                }
            }
        }
        return null;
    }

    public void onSearchTextChanged(String keyword) {
        // Lowercased with Locale.ROOT so it compares against labels and user names lowercased the
        // same way in entriesChanged.
        mSearchKeyword = keyword.toLowerCase(Locale.ROOT);
        entriesChanged();
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    /**
     * Handles the rename and remove items of the edit popup for the account captured when its row
     * was bound.
     */
    private class OnEditItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private final BoundAccount mSelectedAccount;

        public OnEditItemClickListener(BoundAccount selectedAccount) {
            mSelectedAccount = selectedAccount;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if(R.id.edit_name == menuItem.getItemId()) {
                String title = mContext.getString(R.string.rename);
                EditText editText = new EditText(mContext);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                CommonResource.showEditTextDialog(mContext, title, "", editText, mSelectedAccount.getAccountLabel(),
                        mContext.getString(R.string.save),
                        mContext.getString(R.string.cancel),(dialogInterface, i) -> {
                    // The position is looked up when Save is pressed, because the list may have
                    // changed since the dialog opened.
                    int listPosition = searchItemPosition(mDisplayedEntries, mSelectedAccount);
                    // When the text equals the current label, nothing is saved or redrawn and the
                    // dialog just closes.
                    if(editText.getText().toString().equals(mSelectedAccount.getAccountLabel()) != true) {
                        if (mSelectedAccount instanceof NasAccount) {
                            NasAccount nasAccount = (NasAccount) mSelectedAccount;
                            nasAccount.setAccountName(editText.getText().toString());
                            mServerController.updateServer(nasAccount.getUniqueID(), nasAccount);
                        } else if (mSelectedAccount instanceof QCloudAccount) {
                            ((QCloudAccount) mSelectedAccount).setLabel(editText.getText().toString());
                            QCloudAccount account = (QCloudAccount) mSelectedAccount;
                            JavaCoroutineAgent.INSTANCE.executeSuspendWithBlocking(continuation -> {
                                QAuthRoomDb roomDb = QAuthRoomDb.Companion.invoke(mContext);
                                return roomDb.qCloudAccounts().saveAccountSuspend(account, continuation);
                            });
                        }
                        // In search mode the list is rebuilt, because the new label may no longer
                        // match the keyword. Otherwise only that row is redrawn.
                        if (mListChangedListener.isInSearchMode()) {
                            entriesChanged();
                        } else {
                            notifyItemChanged(listPosition);
                        }
                    }
                    dialogInterface.dismiss();
                }, null);
                return true;
            } else if(R.id.remove_account == menuItem.getItemId()) {
                // Closes any dialog QBU_DialogMgr is showing before the remove confirmation opens.
                QBU_DialogMgr.getInstance().closeDialog();
                String removeDialogTitle = mContext.getString(R.string.main_remove_dialog_title);
                String removeDialogMsg = mContext.getString(R.string.main_remove_dialog_message,
                        mSelectedAccount.getAccountLabel(), mSelectedAccount.getAccountUserName());
                QBU_DialogManagerV2.showMessageDialog(mContext, removeDialogTitle, removeDialogMsg,
                        false, "",
                        null, R.string.main_remove_dialog_btn,
                        R.string.cancel, (dialogInterface, which) -> {
                    // For a NAS account the remote removal call runs on its own thread and isn't
                    // waited for. The local removal on the next lines goes ahead whatever that
                    // call returns.
                    if (mSelectedAccount instanceof NasAccount) {
                        NasAccount nasAccount = (NasAccount) mSelectedAccount;
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(
                                () -> {
                                    QNAPAuthenticatorAPI api = new QNAPAuthenticatorAPI(mContext);
                                    QtsHttpCancelController cancelController = new QtsHttpCancelController();
                                    api.removeAuthenticatorFromQTS(nasAccount, cancelController);
                                }
                        );
                        executor.shutdown();
                    }
                    removeAccount(mSelectedAccount);
                    dialogInterface.dismiss();
                }, null);
                return true;
            }
            // Returning false tells PopupMenu that this handler did not consume the item.
            return false;
        }
    }
}
