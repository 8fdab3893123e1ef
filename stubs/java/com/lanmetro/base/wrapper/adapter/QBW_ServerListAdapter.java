// Stand-in for the maker's library class QBW_ServerListAdapter (not available): written from its callers.
package com.lanmetro.base.wrapper.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Rows of servers: device icon, name, address, cloud icon, and an edit button (shown when an edit
 * listener is given; it gets the row's server as the view's tag).
 */
public class QBW_ServerListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final View.OnClickListener mEditServerListener;
    private final ArrayList<QCL_Server> mServerList = new ArrayList<>();

    /** type: the kind of list in the maker's library; this stand-in has one row style. */
    public QBW_ServerListAdapter(Context context, int type) {
        this(context, type, null);
    }

    public QBW_ServerListAdapter(Context context, int type, View.OnClickListener editServerListener) {
        mContext = context;
        mEditServerListener = editServerListener;
    }

    public void resetServerList(ArrayList<QCL_Server> serverList, boolean notify) {
        mServerList.clear();
        if (serverList != null) {
            mServerList.addAll(serverList);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mServerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mServerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : createRow();
        fillConvertView(row, mServerList.get(position));
        return row;
    }

    /** Shows the server in the row; returns true when the row was filled. */
    protected boolean fillConvertView(View convertView, QCL_Server server) {
        if (!(convertView.getTag() instanceof Holder) || server == null) {
            return false;
        }
        Holder holder = (Holder) convertView.getTag();
        holder.name.setText(server.getName());
        holder.address.setText(server.getHost());
        holder.icon.setImageResource(R.drawable.ic_nas_0b_t1);
        holder.cloudIcon.setImageResource(cloudIcon(server.getCloudDeviceBelongType()));
        holder.edit.setVisibility(mEditServerListener != null ? View.VISIBLE : View.GONE);
        holder.edit.setTag(server);
        holder.edit.setOnClickListener(mEditServerListener);
        return true;
    }

    private static int cloudIcon(int belongType) {
        switch (belongType) {
            case 0:
                return R.drawable.qbu_cloud_mine_nas;
            case 1:
                return R.drawable.qbu_cloud_share_nas;
            case 2:
                return R.drawable.qbu_cloud_mine_nas_disable;
            case 3:
                return R.drawable.qbu_cloud_share_nas_disable;
            case 4:
                return R.drawable.qbu_cloud_org;
            case 5:
                return R.drawable.qbu_cloud_org_disable;
            default:
                return 0;
        }
    }

    private View createRow() {
        float density = mContext.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        int iconSize = (int) (40 * density);
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        Holder holder = new Holder();
        holder.icon = new ImageView(mContext);
        holder.icon.setId(R.id.IDIV_SERVER_ICON);
        row.addView(holder.icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        LinearLayout texts = new LinearLayout(mContext);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        holder.name = new TextView(mContext);
        holder.address = new TextView(mContext);
        texts.addView(holder.name);
        texts.addView(holder.address);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        holder.cloudIcon = new ImageView(mContext);
        holder.cloudIcon.setId(R.id.IDIV_CLOUD_ICON);
        row.addView(holder.cloudIcon, new LinearLayout.LayoutParams(iconSize / 2, iconSize / 2));

        RelativeLayout editContainer = new RelativeLayout(mContext);
        editContainer.setId(R.id.IDRELATIVELAYOUT_EDIT_CONTAINER);
        ImageView editButton = new ImageView(mContext);
        editButton.setImageResource(android.R.drawable.ic_menu_edit);
        editButton.setContentDescription("Edit");
        editContainer.addView(editButton, new RelativeLayout.LayoutParams(iconSize, iconSize));
        holder.edit = editContainer;
        row.addView(editContainer);

        row.setTag(holder);
        return row;
    }

    private static class Holder {
        ImageView icon;
        TextView name;
        TextView address;
        ImageView cloudIcon;
        View edit;
    }
}
