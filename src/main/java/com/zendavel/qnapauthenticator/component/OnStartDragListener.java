/*
 * Declares one callback that asks for a drag to start on a view holder.
 */
package com.zendavel.qnapauthenticator.component;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener
{
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
