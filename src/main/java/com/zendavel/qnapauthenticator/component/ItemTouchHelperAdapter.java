/*
 * Declares callbacks for dismissing an item and moving it between positions.
 */
package com.zendavel.qnapauthenticator.component;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
