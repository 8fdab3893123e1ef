/*
 * Extends the shared contact-us fragment: init caches the host activity, which both the title
 * lookup and the portal launch use, so both need init to have run. Any link type opens the
 * customer portal in support style 2 and reports that it was handled.
 */
package com.zendavel.qnapauthenticator.about;

import android.app.Activity;
import android.view.ViewGroup;

import com.zendavel.qnapauthenticator.R;
import com.lanmetro.base.ui.activity.about.QBU_ContactUsFragment;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.customerportallibrary.support.QCP_DefineValue;

public class ContactUsFragment extends QBU_ContactUsFragment {
    private Activity mActivity;

    @Override
    protected boolean init(ViewGroup rootView) {
        super.init(rootView);

        mActivity = getActivity();

        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.qbu_contact);
    }

    @Override
    protected boolean useCustomerPortal(int linkType) {

        QCP_CustomerPortal qcpPortal = new QCP_CustomerPortal(linkType);
        qcpPortal.setSupportStyleVersion(QCP_DefineValue.SupportStyle.STYLE_2);
        qcpPortal.start(mActivity);

        // Returns true for every link type, because the portal has been started here.
        return true;
    }
}
