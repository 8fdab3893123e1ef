/*
 * Reads the sign-in request from the launching intent into the base login screen's fields and
 * passes the login URL site to a new QidLoginFragment through its arguments. initControl has to
 * run before getQidLoginFragment, because the fragment is built from the site read there.
 */
package com.zendavel.qnapauthenticator.qid;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.qid.QBW_QidLogin;

public class QidLoginActivity extends QBW_QidLogin {

    public final static String EXTRA_KEY_TARGET_SERVER = "targetServer";
    public final static String EXTRA_KEY_WEBVIEW_LOGIN_URL_SITE = "qidLoginUrlSite";
    public final static String EXTRA_KEY_ASSIGNED_QID = "assignedQid";

    public final static String EXTRA_KEY_REQUEST_CODE = "requestCode";

    @Override
    protected boolean initControl() {
        super.initControl();
        mTargetServer = getIntent().getParcelableExtra(EXTRA_KEY_TARGET_SERVER);
        if(getIntent()!=null && getIntent().getExtras()!=null){
            // A missing site extra becomes an empty string instead of null.
            mQidLoginUrlSite = getIntent().getExtras().getString(EXTRA_KEY_WEBVIEW_LOGIN_URL_SITE,"");
            // The assigned QID is set only when QidLoginHelper added a non-empty one; otherwise
            // the field keeps its previous value.
            if(getIntent().hasExtra(EXTRA_KEY_ASSIGNED_QID)){
                mAssignedQid= getIntent().getExtras().getString(EXTRA_KEY_ASSIGNED_QID);
            }
        }
        return true;
    }

    @Override
    protected Fragment getQidLoginFragment() {
        Bundle args = new Bundle();
        args.putString("QID_Login_Url_Site", mQidLoginUrlSite);
        mQidFragment = new QidLoginFragment();
        mQidFragment.setArguments(args);
        return mQidFragment;
    }

    @Override
    public void beforeActivityFinished(){
        super.beforeActivityFinished();
    }

}
