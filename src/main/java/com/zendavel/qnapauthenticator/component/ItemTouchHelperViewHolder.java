/*
 * Declares callbacks for an item becoming selected and being cleared.
 */
package com.zendavel.qnapauthenticator.component;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
