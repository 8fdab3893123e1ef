// Stand-in for the maker's library class QBW_QidLogin (not available): written from its callers.
package com.lanmetro.base.wrapper.qid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

/**
 * cloud ID sign-in screen hosting the sign-in page. With a target server (the NAS a sign-in is
 * for), the result says whether the QID's devices hold it: 10 with the server under
 * "Result_data_match_server", or 11.
 */
public abstract class QBW_QidLogin extends QBU_Toolbar {
    protected QCL_Server mTargetServer = null;
    protected String mQidLoginUrlSite = "";
    protected String mAssignedQid = "";
    protected Fragment mQidFragment = null;

    private final TargetServerCallback mTargetServerCallback = (matched, server) -> {
        Intent data = new Intent();
        if (matched) {
            data.putExtra("Result_data_match_server", server);
        }
        setResult(matched ? 10 : 11, data);
    };

    /** Told by the sign-in page whether the target server is among the QID's devices. */
    public interface TargetServerCallback {
        void onTargetServerChecked(boolean matched, QCL_Server targetServer);
    }

    /** Reads what the screen was started with; true when it can go on. */
    protected boolean initControl() {
        return true;
    }

    protected abstract Fragment getQidLoginFragment();

    /** Runs just before the screen finishes. */
    public void beforeActivityFinished() {
        View focus = getCurrentFocus();
        if (focus != null) {
            QCL_ScreenUtil.hideSoftInput(this, focus.getWindowToken());
        }
    }

    /** The callback for the target server, or null when the screen has none. */
    public TargetServerCallback getTargetServerCallback() {
        return mTargetServer == null ? null : mTargetServerCallback;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (!initControl()) {
            return false;
        }
        replaceFragmentToMainContainer(getQidLoginFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void finish() {
        beforeActivityFinished();
        super.finish();
    }
}
