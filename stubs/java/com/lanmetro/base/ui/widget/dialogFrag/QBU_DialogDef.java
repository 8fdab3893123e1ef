// Stand-in for the maker's library class QBU_DialogDef (not available): written from its callers.
package com.lanmetro.base.ui.widget.dialogFrag;

/** Kinds of dialog QBU_DialogMgr builds. */
public class QBU_DialogDef {
    /** Title, message or custom view, and up to two buttons. */
    public static final int MessageDialog = 0;
    /** Title, optional subtitle and a single-choice list, with up to two buttons. */
    public static final int SingleChoiceDialog = 1;
}
