/*
 * Backs a RecyclerView list of NAS accounts read from the server controller, or only those
 * matching a target QID, ordered by an ID list saved in preferences and narrowed by a search
 * keyword. loadEntries rebuilds mNasAccounts and reuses existing NasAccount objects by unique ID,
 * then entriesChanged derives mDisplayedEntries, which every adapter callback (binding, item IDs,
 * counts, moves) reads. Drag moves swap displayed entries and save the new ID order at once. Each
 * row's popup menu renames an account or removes it, both on the NAS through a background call and
 * locally. Action mode, set by setActionMode, shows sort and edit handles and hides the error and
 * loading indicators.
 */
package com.zendavel.qnapauthenticator.NasAccount.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qnapauthenticator.NasAccount.Data.NasAccount;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.common.QNAPAuthenticatorAPI;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperAdapter;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperViewHolder;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements ItemTouchHelperAdapter so a touch helper can report drags through onItemMove;
 * onItemDismiss is empty, so a swipe changes nothing.
 */
public class NasAccountAdapter extends RecyclerView.Adapter<NasAccountAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {
    /**
     * Static, so it is shared by every adapter instance and outlives any one of them; once a
     * loadEntries call clears it, later loads never mark accounts as loading. A load with a target
     * QID clears it before the check, so that load never marks its own accounts loading either.
     */
    public static boolean mIsFirstLoad = true;

    /**
     * Full account set from the last load, in server-list order; entriesChanged builds the
     * displayed list from it.
     */
    private final ArrayList<NasAccount> mNasAccounts = new ArrayList<>();
    /**
     * Sorted and filtered view; every position the adapter hands out or receives is an index into
     * this list, not into mNasAccounts.
     */
    private final ArrayList<NasAccount> mDisplayedEntries = new ArrayList<>();
    private final Context mContext;
    private final OnStartDragListener mDragStartListener;
    private final OnListEventListener<NasAccount> mListChangedListener;
    private QBW_ServerController mServerController = null;
    private boolean mIsInActionMode = false;
    /**
     * Held in lowercase (Locale.ROOT) by onSearchTextChanged; the empty default keeps every
     * account, since any string contains "".
     */
    private String mSearchKeyword = "";

    public NasAccountAdapter(Context context, OnStartDragListener dragListener, OnListEventListener<NasAccount> listener) {
        mServerController = new QBW_ServerController(context);
        mContext = context;
        mDragStartListener = dragListener;
        mListChangedListener = listener;
        // With stable IDs, getItemId must give each account a distinct value; it returns the
        // account's list ID, which is also what the saved order stores.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nas_account_item, parent, false);
        return new ItemViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        // Position indexes the displayed list, so it already reflects the saved order and the
        // search filter.
        final NasAccount item = getAccountList().get(position);
        // Builds a label such as "admin@MyNAS"; entriesChanged matches the search keyword against
        // this same form.
        String accountName = item.getUsername() + "@" + item.getName();

        holder.tvAccountName.setText(accountName);
        holder.tvServerName.setText(item.getAccountName());
        // Returning false leaves the touch unconsumed; the drag begins on ACTION_DOWN inside the
        // sort area, not on a long press, which the holder disables.
        holder.viewSortArea.setOnTouchListener((v, event) -> {
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                if (null != mDragStartListener) {
                    mDragStartListener.onStartDrag(holder);
                }
            }
            return false;
        });
        int vis = mIsInActionMode ? View.VISIBLE : View.GONE;
        holder.itemView.setClickable(!mIsInActionMode);
        // The sort handle is offered only in action mode outside search, so a reorder always works
        // on the full list rather than a filtered subset.
        holder.ivSort.setVisibility(mIsInActionMode && !mListChangedListener.isInSearchMode() ? View.VISIBLE : View.GONE);
        holder.viewSortArea.setVisibility(vis);
        /* edit */
        holder.ivEdit.setVisibility(vis);
        holder.viewEditArea.setVisibility(vis);
        // The selector background is restored only outside action mode; in action mode the row
        // keeps whatever background it already had.
        if (!mIsInActionMode) {
            holder.itemView.setBackgroundResource(R.drawable.list_item_selector_effect);
        }

        // The listener captures the bound item, so menu actions apply to that account even if its
        // position changes before a choice is made.
        holder.viewEditArea.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.getMenuInflater().inflate(R.menu.edit_nas_account, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new OnEditItemClickListener(item));
            popupMenu.show();
        });
        // In action mode the row is set non-clickable just above, so this forwards clicks only
        // outside it.
        holder.itemView.setOnClickListener(view -> {
            if (null != mListChangedListener) {
                mListChangedListener.onItemClicked(view, item);
            }
        });

        CommonResource.showDeviceIcon(mContext, holder.ivNasIcon, item.getDisplayModelName());
        // Belong types 0 to 5 choose a cloud icon and -1 clears it with resource 0; any other
        // value leaves the icon the recycled view last showed.
        if(item.getCloudDeviceBelongType() == -1){
            holder.ivCloudIcon.setImageResource(0);
        } else if ( item.getCloudDeviceBelongType() == 0) {
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_mine_nas);
        } else if (item.getCloudDeviceBelongType()==  1) {
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_share_nas);
        } else if(item.getCloudDeviceBelongType() == 2){
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_mine_nas_disable);
        }else if(item.getCloudDeviceBelongType() == 3){
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_share_nas_disable);
        }else if(item.getCloudDeviceBelongType() == 4){
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_org);
        }else if(item.getCloudDeviceBelongType() == 5){
            holder.ivCloudIcon.setImageResource(R.drawable.qbu_cloud_org_disable);
        }

        // error code 1 leaves the error status view untouched
        if (1 != item.getLoginErrorCode()) {
            // Any nonzero code other than 1 shows the error icon, but only outside action mode and
            // when a listener is set; code 0 hides it.
            if ((0 != item.getLoginErrorCode()) && !mIsInActionMode && null != mListChangedListener) {
                holder.ivErrorStatus.setVisibility(View.VISIBLE);
            } else {
                holder.ivErrorStatus.setVisibility(View.GONE);
            }
        }

        // The loading group shows while the account is loading, except in action mode.
        int loadingVis = (item.isLoading() && !mIsInActionMode) ? View.VISIBLE : View.GONE;
        holder.groupLoading.setVisibility(loadingVis);
    }

    @Override
    public long getItemId(int position) {
        // Stable ID for the row; it must match the IDs saved by saveEntriesOrder for the order to
        // hold.
        return getAccountList().get(position).getListId();
    }

    @Override
    public int getItemCount() {
        return getAccountList().size();
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Positions are displayed-list indexes; with -1 on either side the swap is skipped, yet the
     * listener is still told and the order is saved.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition != -1 && toPosition != -1) {
            Collections.swap(getAccountList(), fromPosition, toPosition);
        }
        if (null != mListChangedListener) {
            mListChangedListener.onNoteListChanged(mDisplayedEntries);
        }
        saveEntriesOrder();
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Index in the displayed list, found by equality and then by unique ID; -1 when the account is
     * not shown.
     */
    public int getItemPosition(NasAccount nasAccount) {
        return searchItemPosition(getAccountList(), nasAccount);
    }

    /**
     * Replaces the account at displayed position pos and at its matching slot in the full list;
     * when updateSevcer is true the change is also stored through the server controller. A pos of
     * -1 or at least the list size is logged and ignored.
     */
    public void updateItem(int pos, NasAccount account, boolean updateSevcer) {
        if (pos >= getAccountList().size() || pos == -1) {
            DebugLog.log("Nas account position is out of index");
            return;
        }

        // The full list has its own order, so the slot is searched rather than reusing pos; when
        // no match is found only the displayed list changes.
        int oriPos = searchItemPosition(mNasAccounts, account);
        if (oriPos != -1) {
            mNasAccounts.set(oriPos, account);
        }
        getAccountList().set(pos, account);
        if (updateSevcer) {
            mServerController.updateServer(account.getUniqueID(), account);
        }
        notifyItemChanged(pos);
    }

    /**
     * Reloads with the last target QID and then saves the displayed order, so while a search
     * filter is active only the visible IDs are stored.
     */
    public void saveAndRefresh() {
        loadEntries(mTargetQid);
        saveEntriesOrder();
    }

    public ArrayList<NasAccount> getAccountList() {
        return mDisplayedEntries;
    }

    /**
     * Uses equals to find the account; storage is deleted before the reload, so the reload no
     * longer returns it.
     */
    public void removeAccount(NasAccount account) {
        if (mNasAccounts.contains(account)) {
            mNasAccounts.remove(account);
            mServerController.deleteServer(account.getUniqueID());
            saveAndRefresh();
        }
    }

    /**
     * Rebinds every row, since handle visibility, clickability, error and loading indicators all
     * depend on the mode.
     */
    public void setActionMode(boolean isInActionMode) {
        mIsInActionMode = isInActionMode;
        notifyDataSetChanged();
    }

    /**
     * Tries equals first and falls back to comparing unique IDs, so a fresh copy of an account
     * still finds its slot; returns -1 when neither matches.
     */
    private int searchItemPosition(ArrayList<NasAccount> list, NasAccount account) {
        int index = list.indexOf(account);
        if (index == -1) { // fall back to matching by unique ID
            for (int i = 0; i < list.size(); i++) {
                NasAccount item = list.get(i);
                if (item.getUniqueID().equals(account.getUniqueID())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Rebuilds the displayed list: accounts named in the saved ID list come first in that order,
     * the rest follow in HashMap order, then the keyword filter is applied. Example: saved [3, 1]
     * with accounts 1, 2 and 3 gives 3, 1, 2.
     */
    private void entriesChanged() {
        Map<Long, NasAccount> accountMap = new HashMap<>();

        for (NasAccount item : mNasAccounts) {
            // Keyed by list ID, so two accounts sharing an ID leave only the later one in the map.
            accountMap.put(item.getListId(), item);
        }
        // sort by the saved order
        ArrayList<Long> idList = CommonResource.getArrayListFromPref(mContext, "nas_account_id_list");
        mDisplayedEntries.clear();
        if (null != idList) {
            for (Long id : idList) {
                if (accountMap.containsKey(id)) {
                    mDisplayedEntries.add(accountMap.get(id));
                    // Removing the entry stops an ID repeated in the saved list from adding an
                    // account twice, and leaves only unsaved accounts for the append below.
                    accountMap.remove(id);
                }
            }
        }
        mDisplayedEntries.addAll(accountMap.values());

        // search filter
        mDisplayedEntries.removeIf(item -> !item.getAccountName().toLowerCase(Locale.ROOT).contains(mSearchKeyword) &&
                !(item.getUsername() + "@" + item.getName()).toLowerCase(Locale.ROOT).contains(mSearchKeyword));

        notifyDataSetChanged();
        if (null != mListChangedListener) {
            mListChangedListener.onNoteListChanged(mDisplayedEntries);
        }
    }

    /**
     * Remembered so saveAndRefresh reloads the same scope; empty means every stored account.
     */
    private String mTargetQid = "";
    public void loadEntries() {
        loadEntries("");
    }

    /**
     * When targetQid is non-empty, only servers matched to it that have a username are kept;
     * otherwise every server from the controller is used.
     */
    public void loadEntries(String targetQid) {
        mTargetQid = targetQid;
        ArrayList<QCL_Server> serverModels;
        if(TextUtils.isEmpty(mTargetQid)){
            //get all accounts
            serverModels = mServerController.getServerList();
        }else{
            //get matching accounts
            QidController qidController = new QidController(mContext);
            serverModels = qidController.getMatchingServerList(mTargetQid);
            mIsFirstLoad = false;
            serverModels.removeIf(item -> TextUtils.isEmpty(item.getUsername()));
        }

        // Seeds NasAccount.lastId with the highest numeric server ID, or 0 if none parse; IDs "3",
        // "12" and "x" give 12, with "x" only logged.
        long lastId = 0;
        for (QCL_Server server : serverModels) {
            try {
                // always get the latest id.
                long id = Long.parseLong(server.getID());
                if (id > lastId) {
                    lastId = id;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        NasAccount.lastId.set(lastId);

        // Existing objects are reused by unique ID so state held on them, such as the loading
        // flag, survives a reload; accounts missing from the new list are dropped.
        HashMap<String, NasAccount> originAccountMap = new HashMap<>();

        for (NasAccount item : mNasAccounts) {
            originAccountMap.put(item.getUniqueID(), item);
        }
        mNasAccounts.clear();

        //replace local account entry to db server entry
        for (QCL_Server server : serverModels) {
            NasAccount account = originAccountMap.get(server.getUniqueID());
            if(account == null){
                // there is no this account in localAccount list
                account = new NasAccount(server);
                // Accounts seen for the first time start with the AUTH operation type.
                account.setOperationType(NasAccount.OperationType.AUTH);
            }else{
                // update back to local account list. even that's no change
                account.updateQidInfo(server);
            }

            mNasAccounts.add(account);
        }
        DebugLog.log("DB missing test - mNasAccounts count:" + mNasAccounts.size());

        // Only the first load marks accounts as loading; the flag is cleared right after so later
        // reloads leave it alone.
        if (mIsFirstLoad) {
            // set all account loading = true first
            for (NasAccount item : mNasAccounts) {
                item.setLoading(true);
            }
            mIsFirstLoad = false;
        }
        entriesChanged();
    }

    /**
     * Searches only the displayed list, so filtered-out accounts are not found. The username
     * matches ignoring case, then either a non-empty cuid or a non-empty MAC must equal the
     * account's; an empty argument turns that test off.
     */
    public NasAccount getMatchingItem(String cuid, String mac, String username) {
        for (NasAccount item : mDisplayedEntries) {
            if (item.getUsername().equalsIgnoreCase(username)) {
                if ((!cuid.isEmpty() && cuid.equals(item.getCuid()))
                        || (!mac.isEmpty() && mac.equals(item.getMAC0()))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Lowercases the text to match the lowercased fields and refilters at once.
     */
    public void onSearchTextChanged(String s) {
        mSearchKeyword = s.toLowerCase(Locale.ROOT);
        entriesChanged();
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    /**
     * Stores the displayed IDs under the same preference key entriesChanged reads.
     */
    public void saveEntriesOrder() {
        ArrayList<Long> idList = new ArrayList<>();
        for (NasAccount item : mDisplayedEntries) {
            idList.add(item.getListId());
        }
        CommonResource.saveArrayListToPref(mContext, idList, "nas_account_id_list");
    }

    /**
     * Handles one row's popup menu for the account bound when the menu was opened.
     */
    private class OnEditItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private NasAccount mSelectedAccount;

        public OnEditItemClickListener(NasAccount selectedAccount) {
            mSelectedAccount = selectedAccount;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Rename opens a dialog prefilled with the current name; saving an unchanged name does
            // nothing but close it.
            if (R.id.edit_name == item.getItemId()) {
                String text = mContext.getString(R.string.rename);
                EditText ed = new EditText(mContext);
                ed.setInputType(InputType.TYPE_CLASS_TEXT);
                CommonResource.showEditTextDialog(mContext, text, "", ed, mSelectedAccount.getAccountName(),
                        mContext.getString(R.string.save), mContext.getString(R.string.cancel),
                        (DialogInterface.OnClickListener) (dialog, which) -> {
                            // The position is looked up when Save is pressed, not when the menu
                            // opened, so it still points at the account.
                            int pos = searchItemPosition(mDisplayedEntries, mSelectedAccount);
                            if (!ed.getText().toString().equals(mSelectedAccount.getAccountName())) {
                                mSelectedAccount.setAccountName(ed.getText().toString());
                                mServerController.updateServer(mSelectedAccount.getUniqueID(), mSelectedAccount);
                                // In search mode the list is refiltered because the new name may
                                // no longer match; otherwise only that row is rebound.
                                if (mListChangedListener.isInSearchMode()) {
                                    entriesChanged();
                                } else {
                                    notifyItemChanged(pos);
                                }
                            }
                            dialog.dismiss();
                        }, null);
                return true;
            } else if (R.id.remove_account == item.getItemId()) {
                // Closes any dialog already shown before the confirmation opens.
                QBU_DialogMgr.getInstance().closeDialog();
                String dialogTitle = mContext.getString(R.string.main_remove_dialog_title);
                String dialogMessage = mContext.getString(R.string.main_remove_dialog_message, mSelectedAccount.getName(), mSelectedAccount.getUsername());
                QBU_DialogManagerV2.showMessageDialog(mContext,
                        dialogTitle, dialogMessage, false, "", null,
                        R.string.main_remove_dialog_btn, R.string.cancel,
                        (dialog, which) -> {
                            // The remote removal runs off the UI thread; shutdown lets the queued
                            // task finish and accepts no more. Local removal goes ahead at once
                            // without waiting for the remote result.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {
                                QNAPAuthenticatorAPI api = new QNAPAuthenticatorAPI(mContext);
                                api.removeAuthenticatorFromQTS(mSelectedAccount, new QtsHttpCancelController());
                            });
                            executor.shutdown();
                            removeAccount(mSelectedAccount);
                            dialog.dismiss();
                        },
                        null);
                return true;
            }
            return false;
        }
    }

    /**
     * Looks up the row's views once so binding does not search the layout each time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final Guideline glRight;
        public final TextView tvAccountName;
        public final TextView tvServerName;
        public final TextView tvErrorMsg;
        public final View viewEditArea;
        public final ImageView ivNasIcon;
        public final ImageView ivCloudIcon;
        public final ImageView ivSort;
        public final ImageView ivEdit;
        public final ImageView ivErrorStatus;
        public final View viewSortArea;
        public final View groupLoading;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvAccountName = itemView.findViewById(R.id.tv_nas_account_name);
            tvServerName = itemView.findViewById(R.id.tv_nas_account_server_name);
            tvErrorMsg = itemView.findViewById(R.id.tv_nas_account_error_msg);
            ivNasIcon = itemView.findViewById(R.id.iv_nas_account_icon);
            ivCloudIcon = itemView.findViewById(R.id.iv_cloud_icon);
            ivSort = itemView.findViewById(R.id.iv_nas_account_sort);
            ivEdit = itemView.findViewById(R.id.iv_nas_account_action_edit);
            ivErrorStatus = itemView.findViewById(R.id.iv_nas_account_error_status);
            viewEditArea = itemView.findViewById(R.id.view_nas_account_action_edit_click_area);
            viewSortArea = itemView.findViewById(R.id.view_nas_account_action_sort_touch_area);
            glRight = itemView.findViewById(R.id.guide_nas_account_right_divide);
            groupLoading = itemView.findViewById(R.id.group_loading);
            itemView.setLongClickable(false);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while the touch helper has it selected for a drag; onItemClear
            // restores the default row background.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundResource(R.color.default_list_row_bg);
        }
    }
}
