/*
 * Binds the stored cloud accounts, each a QCL_QidInfo taken from QidController, to rows that show
 * a nickname, an email or phone, and an avatar. The list is read once in the constructor and again
 * only when updateQidInfoList is called. A row click hands the bound item to the listener, if one
 * was given.
 */
package com.zendavel.qnapauthenticator.qid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.component.OnListEventListener;
import com.zendavel.qnapauthenticator.qid.controller.QidController;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.login.QCL_QidInfo;

import java.util.ArrayList;

public class QidManagerListAdapter extends RecyclerView.Adapter<QidManagerListAdapter.ItemViewHolder> {

    /**
     * Holds the four row views, looked up once per inflated row, so binding does not search the
     * layout again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView accountInfoTv;
        public final TextView accountDesTv;
        public final TextView shortNickNameTv;
        public final ImageView accountImgIv;

        public ItemViewHolder(View view) {
            super(view);
            accountInfoTv = view.findViewById(R.id.qid_account_info);
            accountDesTv = view.findViewById(R.id.qid_account_info_des);
            shortNickNameTv =view.findViewById(R.id.short_nickname);
            accountImgIv = view.findViewById(R.id.accout_img);

        }
    }

    /**
     * updateQidInfoList replaces this reference instead of filling the list, so getQidInfoList
     * returns whichever list is current when it is called.
     */
    private ArrayList<QCL_QidInfo> mQidInfoList = new ArrayList<>();
    private final Context mContext;
    private final OnListEventListener<QCL_QidInfo> mListEventListener;
    private final QidController mQidController;


    public QidManagerListAdapter(Context context, OnListEventListener<QCL_QidInfo> listener) {
        mContext = context;
        mListEventListener = listener;
        mQidController = new QidController(context);
        updateQidInfoList();
    }


    @NonNull
    @Override
    public QidManagerListAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View adapterLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_qid_info, parent, false);
        return new ItemViewHolder(adapterLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull QidManagerListAdapter.ItemViewHolder holder, int position) {
        QCL_QidInfo qidInfo = mQidInfoList.get(position);
        String nickName = qidInfo.toNickName();
        holder.accountInfoTv.setText(nickName);
        // Email is preferred over phone. If neither is set, the description text is cleared.
        if (!TextUtils.isEmpty(qidInfo.getQidEmail()))
            holder.accountDesTv.setText(qidInfo.getQidEmail());
        else if (!TextUtils.isEmpty(qidInfo.getQidPhone()))
            holder.accountDesTv.setText(qidInfo.getQidPhone());
        else
            holder.accountDesTv.setText("");

        // The first character of the nickname is used as a letter avatar. An empty nickname clears
        // the text.
        if (!TextUtils.isEmpty(nickName)) {
            holder.shortNickNameTv.setText(String.valueOf(nickName.charAt(0)));
        } else {
            holder.shortNickNameTv.setText("");
        }
        // A stored icon for the account replaces the placeholder and hides the letter avatar. With
        // no icon, the default user image is shown and the letter is made visible.
        Drawable drawable = QCL_CloudUtil.getQIDIconDrawable(mContext, qidInfo.getQid(), false);
        if( drawable != null){
            holder.accountImgIv.setImageDrawable(drawable);
            holder.shortNickNameTv.setVisibility(View.GONE);
        }else{
            holder.accountImgIv.setImageResource(R.drawable.qbu_qid_usericon);
            holder.shortNickNameTv.setVisibility(View.VISIBLE);
        }


        holder.itemView.getTag(position);
        // The click reads the item at the position captured at bind time, so it relies on the list
        // staying the same until the row is bound again.
        holder.itemView.setOnClickListener(v -> {
            if (mListEventListener != null)
                mListEventListener.onItemClicked(v, mQidInfoList.get(position));
        });
    }


    @Override
    public int getItemCount() {
        return mQidInfoList.size();
    }

    public ArrayList<QCL_QidInfo> getQidInfoList() {
        return mQidInfoList;
    }

    /**
     * This does not notify the RecyclerView. Callers that need the rows redrawn must call a notify
     * method after it.
     */
    public void updateQidInfoList() {
        mQidInfoList = mQidController.getQidInfoList();
    }


}
