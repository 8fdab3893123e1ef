/*
 * Reuses the row binding of QBW_ServerListAdapter for QID device lists, then restyles each row: it
 * adds a selector background and side padding and hides the edit controls.
 */
package com.zendavel.qnapauthenticator.qid;

import android.content.Context;
import android.view.View;

import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class QidServerListAdapter extends QBW_ServerListAdapter {
    public QidServerListAdapter(Context context, int type) {
        super(context, type);
    }

    public QidServerListAdapter(Context context, int type, View.OnClickListener editServerlistener) {
        super(context, type, editServerlistener);
    }

    @Override
    protected boolean fillConvertView(View convertview, QCL_Server server) {
        // The base binding runs first so the styling below overrides it. The base return value is
        // ignored, and this method always returns true.
        super.fillConvertView(convertview, server);

        int paddingPx = mContext.getResources().getDimensionPixelOffset(R.dimen.preference_2child_padding_side);
        convertview.setBackgroundResource(R.drawable.list_item_selector_effect);
        convertview.setPadding(paddingPx, 0, paddingPx, 0);

        View editContainer = convertview.findViewById(R.id.IDRELATIVELAYOUT_EDIT_CONTAINER);
        // Some row layouts may lack the edit container, so a null lookup is skipped.
        if (editContainer != null) {
            editContainer.setVisibility(View.GONE);
        }

        return true;
    }
}
