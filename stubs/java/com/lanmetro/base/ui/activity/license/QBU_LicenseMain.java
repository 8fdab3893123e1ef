// Stand-in for the maker's library class QBU_LicenseMain (not available): written from its callers.
package com.lanmetro.base.ui.activity.license;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Licence page: lists the licence entries of the common modules and of the app, by the codes the
 * subclass gives. The licence texts themselves are not part of this stand-in.
 */
public abstract class QBU_LicenseMain extends QBU_Toolbar {

    protected abstract int[] getCommonModuleList();

    protected abstract int[] getAPPLicenseList();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_ui_list;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(getString(R.string.qbu_ui_license_title));
        setActionBarDisplayHomeAsUpEnabled(true);
        ViewGroup items = findViewById(R.id.qbu_ui_list_items);
        items.removeAllViews();
        addSection(items, R.string.qbu_ui_license_common_modules, getCommonModuleList());
        addSection(items, R.string.qbu_ui_license_app, getAPPLicenseList());
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    private void addSection(ViewGroup items, int headerId, int[] codes) {
        if (codes == null || codes.length == 0) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        TextView header = (TextView) inflater.inflate(R.layout.qbu_ui_list_row, items, false);
        header.setText(headerId);
        header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
        items.addView(header);
        for (int code : codes) {
            TextView row = (TextView) inflater.inflate(R.layout.qbu_ui_list_row, items, false);
            row.setText(getString(R.string.qbu_ui_license_item, code));
            items.addView(row);
        }
    }
}
