/*
 * Shows the user's OTP entries as RecyclerView rows and keeps two lists: the full entry list,
 * which is saved to the database, and a displayed list filtered by the search keyword. Every edit
 * goes through the same order: change the full list, save it encrypted with the current key,
 * refilter with entriesChanged, then tell the RecyclerView which rows to rebind. Three boolean
 * mode flags (action, multi-select, export) are read in onBindViewHolder to decide what each row
 * shows, so a flag change appears only after a rebind. The key must be set before loadEntries or
 * saveEntries does anything useful.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.OTP.Data.OTPEntry;
import com.zendavel.qnapauthenticator.OTP.Data.OTPEntryList;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper;
import com.zendavel.qnapauthenticator.OTP.Utility.OTPEntryThumbnail;
import com.zendavel.qnapauthenticator.OTP.Utility.Tools;
import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.common.CommonResource;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperAdapter;
import com.zendavel.qnapauthenticator.component.ItemTouchHelperViewHolder;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.component.OnStartDragListener;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.view.QBU_ProgressArcView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;

/**
 * Connects row views to the OTP entries and forwards clicks, selection counts and list changes to
 * the OnListEventListener; drag moves arrive through ItemTouchHelperAdapter.onItemMove.
 */
public class OTPAdapter extends RecyclerView.Adapter<OTPAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    private Context mContext;

    private final OnStartDragListener mDragStartListener;
    private final OnListEventListener<OTPEntry> mListChangedListener;
    private final OTPEntryList mOtpEntryList;
    /**
     * Rows currently shown, with positions matching adapter positions; entriesChanged rebuilds it
     * from the full list each time.
     */
    private ArrayList<OTPEntry> mDisplayedEntries = new ArrayList<>();
    /**
     * Stays null until setEncryptionKey is called; loadEntries does nothing while it is null, and
     * saveEntries passes it on as it stands.
     */
    private SecretKey mEncryptionKey = null;
    private boolean mIsInActionMode = false;
    private boolean mIsInMultiSelectMode = false;
    private boolean mIsInExportMode = false;
    /**
     * Entries ticked in multi-select mode, compared with contains/remove, so it goes by
     * OTPEntry.equals.
     */
    private final ArrayList<OTPEntry> mSelectedEntries = new ArrayList<>();
    /**
     * Lowercased search text; an empty string matches every entry because contains("") is always
     * true.
     */
    private String mSearchKeyword = "";
    /**
     * Stable ids are switched on, so getItemId must give each entry a unique id that stays the
     * same.
     */
    public OTPAdapter(Context context, OnStartDragListener dragStartListener, OnListEventListener<OTPEntry> listener) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mListChangedListener = listener;
        mOtpEntryList = new OTPEntryList();
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.row_otp_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Counter-based entries get their code refreshed on each bind; time-based ones are
        // refreshed by updateTimeBasedTokens instead.
        final OTPEntry otpEntry = mDisplayedEntries.get(position);
        if (!otpEntry.isTimeBased()) {
            otpEntry.updateOTP(false);
        }

        String vendorName = TextUtils.isEmpty(otpEntry.getIssuer()) ? holder.itemView.getContext().getString(R.string.str_unknown) : otpEntry.getIssuer();
        holder.updateColor(otpEntry.getColor());
        holder.updateValues(otpEntry);
        // Runs after updateValues, so this row's account text ends up as the plain label, not the
        // combined bold issuer and label text built there.
        holder.tvAccountName.setText(otpEntry.getLabel());
        holder.tvVendorName.setText(vendorName);
        holder.itemView.setLongClickable(false);
        // Each bound row restores its tick state and reports the current count, so the listener's
        // count stays up to date after selectAll or a refresh.
        if (mIsInMultiSelectMode) {
            holder.updateSelected(mSelectedEntries.contains(mDisplayedEntries.get(position)));
            mListChangedListener.onItemSelectedCount(mSelectedEntries.size());
        }

        // Only the first row in export mode gets the taller top padding.
        holder.updateItemHeight(mIsInExportMode && position == 0);

        // The listener captures otpEntry, so the click acts on the entry bound here; a recycled
        // holder gets a new listener on its next bind.
        holder.itemView.setOnClickListener((View item) -> {
            if (mIsInMultiSelectMode) {
                // 判斷項目在清單中
                if (mSelectedEntries.contains(otpEntry)) {
                    // 項目在清單中，移除它
                    mSelectedEntries.remove(otpEntry);
                    holder.updateSelected(false);
                } else {
                    // 項目不在清單中，加入它
                    mSelectedEntries.add(otpEntry);
                    holder.updateSelected(true);
                }
                mListChangedListener.onItemSelectedCount(mSelectedEntries.size());
            } else {
                mListChangedListener.onItemClicked(item, otpEntry);
            }
        });

        // A finger down on the sort handle starts the drag at once, with no long press needed.
        holder.viewSortArea.setOnTouchListener((view, event) -> {
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                if (mDragStartListener != null) {
                    mDragStartListener.onStartDrag(holder);
                }
            }

            // Returning false leaves the touch unconsumed, so it still reaches other handlers.
            return false;
        });

        holder.viewEditArea.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.edit_account_list, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new OnEditItemClickListener(otpEntry));
            popupMenu.show();
        });

        // In action mode the code and timer become INVISIBLE and keep their space; in multi-select
        // mode they become GONE; otherwise they are shown.
        int actionViewVisibility = mIsInActionMode ? View.VISIBLE : View.GONE;
        int multiSelectVisibility = mIsInMultiSelectMode ? View.VISIBLE : View.GONE;
        int noShowViewVisibility = View.VISIBLE;
        if (mIsInActionMode) {
            noShowViewVisibility = View.INVISIBLE;
        } else if (mIsInMultiSelectMode) {
            noShowViewVisibility = View.GONE;
        }

        holder.itemView.setClickable(!mIsInActionMode);
        // The left icon shows only in action or multi-select mode, and never while searching.
        holder.ivSort.setVisibility((!mIsInActionMode && !mIsInMultiSelectMode) || mListChangedListener.isInSearchMode()
                ? View.GONE : View.VISIBLE);

        holder.viewSortArea.setVisibility(actionViewVisibility);
        holder.ivEdit.setVisibility(actionViewVisibility);
        holder.viewEditArea.setVisibility(actionViewVisibility);
        holder.viewEditMarginTop.setVisibility(multiSelectVisibility);
        holder.viewEditMarginBottom.setVisibility(multiSelectVisibility);
        holder.view6Point.setVisibility(actionViewVisibility);
        holder.tvSecureCode.setVisibility(noShowViewVisibility);
        holder.progressOtpRemainTime.setVisibility(noShowViewVisibility);
        // In action mode the background is left alone, so a drag highlight from onItemSelected is
        // not replaced here.
        if (!mIsInActionMode) {
            holder.itemView.setBackgroundResource(R.drawable.list_item_selector_effect);
        }
    }

    /**
     * Returns the entry's list id, which serves as the stable id that setHasStableIds asks for.
     */
    @Override
    public long getItemId(int position) {
        return mDisplayedEntries.get(position).getListId();
    }

    @Override
    public int getItemCount() {
        return mDisplayedEntries.size();
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The displayed list is swapped first, so getRealIndex below looks up the entries already
        // in their new places. For example, with displayed [A,C] and full [A,B,C], a move 0→1
        // gives displayed [C,A]; the real indices are 2 and 0, and the full list becomes [C,B,A].
        Collections.swap(mDisplayedEntries, fromPosition, toPosition);
        // The same two entries swap places in the full list, which a search may hold more of.
        ArrayList<OTPEntry> entries = mOtpEntryList.getEntries();
        Collections.swap(entries, getRealIndex(fromPosition), getRealIndex(toPosition));
        // The reordered list is stored and saved at every single move step, not only once when the
        // drag ends.
        mOtpEntryList.updateEntries(entries, true);
        saveEntries(entries);
        mListChangedListener.onNoteListChanged(mDisplayedEntries);
        notifyItemMoved(fromPosition, toPosition);
    }

    public ArrayList<OTPEntry> getEntryList() {
        return mOtpEntryList.getEntries();
    }

    public void saveAndRefresh(boolean auto_backup) {
        saveAndRefresh(auto_backup, -1);
    }

    /**
     * realIndex -1 rebinds all rows. Any other value rebinds only the row at that index, or all
     * rows while a search filters the list.
     */
    public void saveAndRefresh(boolean auto_backup, int realIndex) {
        // The list is refiltered and rows rebound before the full list is saved.
        entriesChanged(realIndex);
        saveEntries(mOtpEntryList.getEntries());
    }

    /**
     * Nothing is refreshed or saved when OTPEntryList.addEntry returns false.
     */
    public void addEntry(OTPEntry otpEntry) {
        if (mOtpEntryList.addEntry(otpEntry)) {
            saveAndRefresh(false);
        }
    }

    /**
     * idx is used both as the index into the full list and as the row to rebind, and
     * entriesChanged handles the search case where these differ.
     */
    public void updateEntry(OTPEntry entry, int idx) {
        if (mOtpEntryList.updateEntry(entry, idx)) {
            saveAndRefresh(false, idx);
        }
    }

    /**
     * Refreshes every time-based entry in the full list, including ones hidden by a search, and
     * rebinds all rows at most once.
     */
    public void updateTimeBasedTokens() {
        boolean notifyChanged = false;
        for (OTPEntry entry : mOtpEntryList.getEntries()) {
            if (entry.isTimeBased()) {
                boolean tokenChanged = entry.updateOTP(false);
                boolean colorChanged = entry.hasColorChanged();
                // Once notifyChanged is true it stays true. The loop keeps going so that every
                // entry is still updated, and an entry with a non-default period forces a rebind
                // even when its token has not changed.
                if (notifyChanged || tokenChanged || colorChanged || entry.hasNonDefaultPeriod()) {
                    notifyChanged = true;
                }
            }
        }
        // refresh the view
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * The row is removed from the displayed list and announced by position before the full list is
     * changed and saved; it always returns true.
     */
    public boolean removeEntry(OTPEntry entry) {
        int position = mDisplayedEntries.indexOf(entry);
        mDisplayedEntries.remove(entry);
        notifyItemRemoved(position);

        mOtpEntryList.removeEntry(entry);
        saveEntries(mOtpEntryList.getEntries());
        mListChangedListener.onNoteListChanged(mDisplayedEntries);
        return true;
    }

    /**
     * All rows are rebound at once so the action-mode controls show or hide.
     */
    public void setActionMode(boolean isInActionMode) {
        this.mIsInActionMode = isInActionMode;
        notifyDataSetChanged();
    }

    /**
     * Only sets the flag; rows change on the next rebind, for example through selectAll or
     * setActionMode.
     */
    public void setMultiSelectMode(boolean isMultiSelectMode) {
        this.mIsInMultiSelectMode = isMultiSelectMode;
    }

    /**
     * Select-all picks only the rows that pass the current search, not hidden entries.
     */
    public void selectAll(boolean isSelectAll) {
        mSelectedEntries.clear();
        if (isSelectAll) {
            mSelectedEntries.addAll(mDisplayedEntries);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so any change a caller makes to it changes the selection.
     */
    public ArrayList<OTPEntry> getSelectedEntryList() {
        return mSelectedEntries;
    }

    /**
     * Only sets the flag; the first row's padding changes on its next bind.
     */
    public void setIsInExportMode(boolean isInExportMode) {
        mIsInExportMode = isInExportMode;
    }

    /**
     * The keyword is lowercased with the default locale, but entries are compared in Locale.ROOT
     * lowercase.
     */
    public void onSearchTextChanged(String keyword) {
        mSearchKeyword = keyword.toLowerCase();
        entriesChanged(-1);
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    /**
     * Maps a displayed position to the same entry's position in the full list by indexOf, so it
     * depends on OTPEntry.equals.
     */
    private int getRealIndex(int displayIndex) {
        return mOtpEntryList.getEntries().indexOf(mDisplayedEntries.get(displayIndex));
    }

    /**
     * Rebuilds the displayed list from the full list, tells the listener, and then rebinds either
     * one row or all of them.
     */
    private void entriesChanged(int realIndex) {//更新全部清單
        mDisplayedEntries = mOtpEntryList.getEntries();
        Iterator<OTPEntry> iterator = mDisplayedEntries.iterator();
        while (iterator.hasNext()) {
            OTPEntry searchedEntry = iterator.next();
            // An entry stays if its issuer contains the keyword, its label does, or its issuer is
            // empty and the localized "unknown" text (the name shown for such rows) contains it.
            // For example, the keyword "unk" keeps issuer-less entries in an English locale.
            if (!(searchedEntry.getIssuer().isEmpty()
                    && mContext.getString(R.string.str_unknown).toLowerCase(Locale.ROOT).contains(mSearchKeyword))
                    && !searchedEntry.getIssuer().toLowerCase(Locale.ROOT).contains(mSearchKeyword)
                    && !searchedEntry.getLabel().toLowerCase(Locale.ROOT).contains(mSearchKeyword)) {
                iterator.remove();
            }
        }
        mListChangedListener.onNoteListChanged(mDisplayedEntries);
        // -1 means the change is not tied to one row, so every row is rebound; so is a search,
        // where the index in the full list is not the row's.
        if (realIndex == -1 || !mSearchKeyword.isEmpty()) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(realIndex);
        }
    }

    /**
     * Writes the given list with the current key through OTPDatabaseHelper.
     */
    public void saveEntries(ArrayList<OTPEntry> entries) {//儲存清單
        OTPDatabaseHelper.saveDatabase(mContext, entries, mEncryptionKey);
    }

    /**
     * Does nothing until setEncryptionKey has given a key; when it runs, it replaces the full list
     * with the loaded entries and rebinds all rows.
     */
    public void loadEntries() {//取得清單
        if (mEncryptionKey != null) {
            ArrayList<OTPEntry> entries = OTPDatabaseHelper.loadDatabase(mContext, mEncryptionKey);
            mOtpEntryList.updateEntries(entries, true);
            entriesChanged(-1);
        }
    }

    /**
     * Must be called before loadEntries; saveEntries also uses whatever key is set at that moment.
     */
    public void setEncryptionKey(SecretKey encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public SecretKey getEncryptionKey() {
        return mEncryptionKey;
    }

    /**
     * Handles the rename and remove choices from a row's popup menu for the one entry it was built
     * with.
     */
    private class OnEditItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private OTPEntry mSelectedEntry;

        public OnEditItemClickListener(OTPEntry otpEntry) {
            mSelectedEntry = otpEntry;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit_name:
                    final String title = mContext.getString(R.string.rename);
                    final EditText editText = new EditText(mContext);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    CommonResource.showEditTextDialog(
                            mContext,
                            title,
                            "",
                            editText,
                            mSelectedEntry.getIssuer(),
                            mContext.getString(R.string.save),
                            mContext.getString(R.string.cancel),
                            (dialog, which) -> {
                                // realIndex here holds the row's position in the displayed list,
                                // which is what notifyItemChanged needs.
                                int realIndex = mDisplayedEntries.indexOf(mSelectedEntry);
                                // An unchanged name neither saves nor rebinds; the dialog is
                                // dismissed in both cases.
                                if (!editText.getText().toString().equals(mSelectedEntry.getIssuer())) {
                                    mSelectedEntry.setIssuer(editText.getText().toString(), false);
                                    saveEntries(mOtpEntryList.getEntries());
                                    // While searching, a new issuer can change which entries
                                    // match, so the list is refiltered instead of rebinding one
                                    // row.
                                    if (mListChangedListener.isInSearchMode()) {
                                        entriesChanged(-1);
                                    } else {
                                        notifyItemChanged(realIndex);
                                    }
                                }
                                dialog.dismiss();
                            }, null);
                    return true;
                case R.id.remove_account:
                    final String dialogTitle = mContext.getString(R.string.main_remove_dialog_title);
                    final String dialogMsg = mContext.getString(R.string.main_remove_dialog_message, mSelectedEntry.getIssuer(), mSelectedEntry.getLabel());
                    // Nothing is removed until the user confirms in the dialog, which names the
                    // entry's issuer and label.
                    QBU_DialogManagerV2.showMessageDialog(
                            mContext,
                            dialogTitle,
                            dialogMsg,
                            false,
                            "",
                            null,
                            R.string.main_remove_dialog_btn,
                            R.string.cancel,
                            (dialog, which) -> {
                                removeEntry(mSelectedEntry);
                                dialog.dismiss();
                            },
                            null);


                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Holds the view references of one row, looked up once and reused each time the row is
     * recycled.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView tvAccountName;
        public final TextView tvVendorName;
        public final TextView tvSecureCode;
        public final TextView tvOtpRemainTime;
        public final ImageView ivVendorIcon;
        public final ImageView ivSort;
        public final ImageView ivEdit;
        public final View viewSortArea;
        public final View viewEditArea;
        public final View view6Point;
        public final QBU_ProgressArcView progressOtpRemainTime;
        public final View viewEditMarginTop;
        public final View viewEditMarginBottom;
        /**
         * Top padding from the layout, saved on the first updateItemHeight call; -1 means it has
         * not been read yet.
         */
        int originalRowHeight = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvAccountName = itemView.findViewById(R.id.tv_otp_account_name);
            tvVendorName = itemView.findViewById(R.id.tv_otp_vendor_name);
            tvSecureCode = itemView.findViewById(R.id.tv_otp_secure_code);
            tvOtpRemainTime = itemView.findViewById(R.id.tv_otp_remain_time);
            ivVendorIcon = itemView.findViewById(R.id.iv_otp_vendor_icon);
            ivSort = itemView.findViewById(R.id.iv_otp_sort);
            ivEdit = itemView.findViewById(R.id.iv_otp_action_edit);
            viewSortArea = itemView.findViewById(R.id.view_otp_action_sort_touch_area);
            viewEditArea = itemView.findViewById(R.id.view_otp_action_edit_click_area);
            view6Point = itemView.findViewById(R.id.layout_6_point);
            progressOtpRemainTime = itemView.findViewById(R.id.progress_otp_remain_time);
            viewEditMarginTop = itemView.findViewById(R.id.view_edit_margin_top);
            viewEditMarginBottom = itemView.findViewById(R.id.view_edit_margin_bottom);
        }

        /**
         * Drag-state callbacks from ItemTouchHelperViewHolder: grey while the row is held, and the
         * default row colour again once it is released.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundResource(R.color.default_list_row_bg);
        }

        /**
         * Builds "issuer - label" with the issuer in bold, non-breaking spaces around the dash,
         * and the dash only when both parts are present.
         */
        public void updateValues(OTPEntry entry) {
            String secureCode = Tools.formatToken(entry.getCurrentOTP(), 3);
            String vendorName = entry.getIssuer();
            String accountName = entry.getLabel();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(vendorName)) {
                spannableStringBuilder.append(vendorName);
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, vendorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!TextUtils.isEmpty(vendorName) && !TextUtils.isEmpty(accountName)) {
                spannableStringBuilder.append("\u00A0-\u00A0");
            }
            if (!TextUtils.isEmpty(accountName)) {
                spannableStringBuilder.append(accountName);
            }
            tvAccountName.setText(spannableStringBuilder);
            tvSecureCode.setText(secureCode);
            // The tag keeps the unformatted code next to the formatted text that is shown.
            tvSecureCode.setTag(entry.getCurrentOTP());
            List<String> tags = entry.getTags();
            StringBuilder tagsLabel = new StringBuilder();
            for (int t = 0; t < tags.size(); t++)  {
                tagsLabel.append(tags.get(t));
                if (t < tags.size() - 1) {
                    tagsLabel.append(", ");
                }
            }

            // The icon is drawn from the issuer, label and stored thumbnail at size 48.
            ivVendorIcon.setImageBitmap(OTPEntryThumbnail.getThumbnailGraphic(
                    itemView.getContext(), vendorName, accountName, 48, entry.getThumbnail()));

            updateProgress(entry);
        }

        private void updateProgress(OTPEntry otpEntry) {
            // Seconds left in the current period, from Unix time: with a period of 30 and 12
            // seconds into it, remainTime is 18 and the arc shows 12 of 30. The value runs from 1
            // to the period, never 0.
            int remainTime = (int) (otpEntry.getPeriod() - (System.currentTimeMillis() / 1000 % otpEntry.getPeriod()));
            progressOtpRemainTime.setMaxProgress(otpEntry.getPeriod());
            progressOtpRemainTime.setProgress(otpEntry.getPeriod() - remainTime);
            tvOtpRemainTime.setText(String.valueOf(remainTime));
        }

        /**
         * A color value of 1 picks the 5-second colour pair; any other value picks the normal
         * pair. The pair is applied to the code text, the arc background and the remaining-time
         * text.
         */
        public void updateColor(int color) {
            Context context = itemView.getContext();
            int textColor, backColor;
            if (color == 1) {
                textColor = context.getColor(R.color.otp_secure_code_text_5_sec_color);
                backColor = context.getColor(R.color.otp_secure_code_time_back_5_sec);
            } else {
                textColor = context.getColor(R.color.otp_secure_code_text_color);
                backColor = context.getColor(R.color.otp_secure_code_time_back);
            }
            tvSecureCode.setTextColor(textColor);
            progressOtpRemainTime.setArcBackColor(backColor);
            tvOtpRemainTime.setTextColor(backColor);
        }

        // On multi-select mode, the left icon shows whether this item is selected or not.
        public void updateSelected(boolean isSelected) {
            // The same ivSort view shows the sort icon in action mode and the tick state in
            // multi-select mode.
            if (isSelected) {
                ivSort.setImageResource(R.drawable.selected_enabled_01);
            } else {
                ivSort.setImageResource(R.drawable.selected_enabled_02);
            }
        }

        // Adds extra top padding to the row when requested, otherwise restores the original top padding.
        public void updateItemHeight(boolean isNeedToIncreaseHeight) {
            // The original padding is cached once, so a recycled holder that was given 150 can
            // still go back: for a layout top padding of 12, an export first row gets 150 and
            // later binds restore 12.
            if (originalRowHeight == -1) {
                originalRowHeight = itemView.getPaddingTop();
            }
            // setPadding takes pixels, so 150 is a raw pixel value and does not scale with screen
            // density.
            int paddingTop = isNeedToIncreaseHeight ? 150 : originalRowHeight;
            itemView.setPadding(itemView.getPaddingLeft(), paddingTop, itemView.getPaddingRight(), itemView.getPaddingBottom());
        }
    }
}
