/*
 * Declares callbacks for item clicks, list changes and selected-item counts, plus a search-mode
 * query.
 */
package com.zendavel.qnapauthenticator.component;

import android.view.View;

import java.util.ArrayList;

public interface OnListEventListener<E>
{
    boolean isInSearchMode();
    void onItemClicked(View itemView, E itemData);
    void onNoteListChanged(ArrayList<E> itemList);
    void onItemSelectedCount(int selectedCount);
}
