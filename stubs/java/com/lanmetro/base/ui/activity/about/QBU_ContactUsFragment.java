// Stand-in for the maker's library class QBU_ContactUsFragment (not available): written from its callers.
package com.lanmetro.base.ui.activity.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Contact page: one row per way to reach support. A row first asks useCustomerPortal with its link
 * type (2 support request, 3 contact; the customer portal's page types); when that declines, it
 * opens the mail app.
 */
public abstract class QBU_ContactUsFragment extends QBU_BaseFragment {
    private static final int LINK_SUPPORT = 2;
    private static final int LINK_CONTACT = 3;

    /** Returns true when the customer portal handled the link type. */
    protected abstract boolean useCustomerPortal(int linkType);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_ui_list;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_ui_contact_title);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        ViewGroup items = rootView.findViewById(R.id.qbu_ui_list_items);
        items.removeAllViews();
        addRow(items, R.string.qbu_ui_contact_support, LINK_SUPPORT);
        addRow(items, R.string.qbu_ui_contact_portal, LINK_CONTACT);
        return true;
    }

    private void addRow(ViewGroup items, int titleId, int linkType) {
        TextView row = (TextView) LayoutInflater.from(items.getContext()).inflate(R.layout.qbu_ui_list_row, items, false);
        row.setText(titleId);
        row.setOnClickListener(v -> {
            if (!useCustomerPortal(linkType)) {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(v.getContext(), R.string.qbu_ui_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
        items.addView(row);
    }
}
