/*
 * Binds migrate records to rows in a RecyclerView, one row per entry in the list given to the
 * constructor. The list is kept by reference, so getItemCount and binding read it directly. Each
 * row's title is chosen from the entry's action and a one-or-many count, and its description is
 * the entry's date and time.
 */
package com.zendavel.qnapauthenticator.OTP.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.OTP.Data.OTPMigrateRecordEntry;
import com.zendavel.qnapauthenticator.R;

import java.util.ArrayList;

public class OTPMigrateRecordAdapter extends RecyclerView.Adapter<OTPMigrateRecordAdapter.ItemViewHolder> {
    /**
     * The same list the caller passed in; it must not be null, since size() and get() are called
     * on it.
     */
    private final ArrayList<OTPMigrateRecordEntry> mDisplayedEntries;
    
    public OTPMigrateRecordAdapter(ArrayList<OTPMigrateRecordEntry> entries) {
        mDisplayedEntries = entries;
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_migrate_record_item, parent, false);
        return new ItemViewHolder(itemView);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.updateValue(mDisplayedEntries.get(position));
    }
    
    @Override
    public int getItemCount() {
        return mDisplayedEntries.size();
    }
    
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvTitle;
        public final TextView tvDescription;
        
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_migrate_item_title);
            tvDescription = itemView.findViewById(R.id.tv_migrate_item_description);
        }
        
        /**
         * A null entry leaves the row's old texts, which may come from an entry it showed before.
         */
        public void updateValue(OTPMigrateRecordEntry entry) {
            if(entry != null) {
                // An action that is neither EXPORT nor IMPORT leaves the title empty, while the
                // date is still shown.
                String title = "";
                if(entry.getAction() == OTPMigrateRecordEntry.Action.EXPORT) {
                    // A count of 3 fills the plural string with 3, while a count of 1 or lower
                    // uses the singular string.
                    if(entry.getCount() > 1) {
                        title = String.format(itemView.getContext().getString(R.string.migrate_recent_export_many_record), entry.getCount());
                    }
                    else {
                        title = itemView.getContext().getString(R.string.migrate_recent_export_one_record);
                    }
                }
                else if(entry.getAction() == OTPMigrateRecordEntry.Action.IMPORT) {
                    if(entry.getCount() > 1) {
                        title = String.format(itemView.getContext().getString(R.string.migrate_recent_import_many_record), entry.getCount());
                    }
                    else {
                        title = itemView.getContext().getString(R.string.migrate_recent_import_one_record);
                    }
                }
                
                tvTitle.setText(title);
                tvDescription.setText(entry.getDatetime());
            }
        }
    }
}
