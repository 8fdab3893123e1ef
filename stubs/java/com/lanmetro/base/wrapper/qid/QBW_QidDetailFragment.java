// Stand-in for the maker's library class QBW_QidDetailFragment (not available): written from its callers.
package com.lanmetro.base.wrapper.qid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.os.BundleCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.login.QCL_CloudUtil;

/**
 * Details of one cloud ID: icon, nickname, email and phone. The QID comes in the arguments: an
 * Intent under "Intent" holding it under "ACCOUNT_INFO". A row without a value is hidden.
 */
public abstract class QBW_QidDetailFragment extends QBU_BaseFragment {
    protected ViewGroup mRootView;
    protected String mQidAccountInfo = "";
    protected String mNickName = "";

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        Bundle arguments = getArguments();
        Intent intent = arguments == null ? null : BundleCompat.getParcelable(arguments, "Intent", Intent.class);
        if (intent != null && intent.getStringExtra("ACCOUNT_INFO") != null) {
            mQidAccountInfo = intent.getStringExtra("ACCOUNT_INFO");
        }
        updateDetailUI();
        return true;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /** Shows the stored nickname, icon, email and phone of the QID. */
    protected void updateDetailUI() {
        if (mRootView == null) {
            return;
        }
        Context context = mRootView.getContext();
        String email = "";
        String phone = "";
        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(context,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context), null);
        try (Cursor cursor = db.query()) {
            while (cursor != null && cursor.moveToNext()) {
                if (mQidAccountInfo.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("qid")))) {
                    email = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("qid_email"))) ? ""
                            : cursor.getString(cursor.getColumnIndex("qid_email"));
                    phone = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("qid_phone"))) ? ""
                            : cursor.getString(cursor.getColumnIndex("qid_phone"));
                    break;
                }
            }
        } finally {
            db.close();
        }
        mNickName = QCL_CloudUtil.getNickInfo(context, mQidAccountInfo);
        TextView nickName = mRootView.findViewById(R.id.qbu_IDTV_Nickname);
        if (nickName != null) {
            nickName.setText(mNickName);
        }
        ImageView icon = mRootView.findViewById(R.id.accout_img);
        Drawable drawable = QCL_CloudUtil.getQIDIconDrawable(context, mQidAccountInfo, false);
        if (icon != null && drawable != null) {
            icon.setImageDrawable(drawable);
        }
        fillRow(mRootView.findViewById(R.id.detail_email), "Email", email);
        fillRow(mRootView.findViewById(R.id.detail_phone), "Phone", phone);
    }

    private static void fillRow(ViewGroup row, String label, String value) {
        if (row == null) {
            return;
        }
        row.removeAllViews();
        row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        TextView labelView = new TextView(row.getContext());
        labelView.setText(label);
        row.addView(labelView);
        TextView valueView = new TextView(row.getContext());
        valueView.setText(value);
        row.addView(valueView);
    }
}
