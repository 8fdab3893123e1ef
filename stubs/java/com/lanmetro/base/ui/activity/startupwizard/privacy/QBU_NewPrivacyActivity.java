// Stand-in for the maker's library class QBU_NewPrivacyActivity (not available): written from its callers.
package com.lanmetro.base.ui.activity.startupwizard.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;

/**
 * Shows the privacy terms. Accept records the acceptance (QCL_NewPrivacyUtil) and returns
 * RESULT_OK; leaving with Back returns RESULT_CANCELED and records nothing.
 */
public class QBU_NewPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbu_ui_message_page);
        setTitle(R.string.qbu_ui_privacy_title);
        ((TextView) findViewById(R.id.qbu_ui_page_title)).setText(R.string.qbu_ui_privacy_title);
        ((TextView) findViewById(R.id.qbu_ui_page_message)).setText(R.string.qbu_ui_privacy_message);
        Button accept = findViewById(R.id.qbu_ui_page_button);
        accept.setText(R.string.qbu_ui_privacy_accept);
        accept.setOnClickListener(v -> {
            QCL_NewPrivacyUtil.setUserAccept(this, true);
            setResult(Activity.RESULT_OK);
            finish();
        });
    }
}
