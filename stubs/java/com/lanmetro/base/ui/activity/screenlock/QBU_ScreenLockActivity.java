// Stand-in for the maker's library class QBU_ScreenLockActivity (not available): written from its callers.
package com.lanmetro.base.ui.activity.screenlock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

/**
 * Asks the user to set a device screen lock and opens the security settings. It closes itself once
 * a screen lock exists; Back leaves the app, as it cannot be used without one.
 */
public class QBU_ScreenLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbu_ui_message_page);
        setTitle(R.string.qbu_ui_screen_lock_title);
        ((TextView) findViewById(R.id.qbu_ui_page_title)).setText(R.string.qbu_ui_screen_lock_title);
        ((TextView) findViewById(R.id.qbu_ui_page_message)).setText(R.string.qbu_ui_screen_lock_message);
        Button button = findViewById(R.id.qbu_ui_page_button);
        button.setText(R.string.qbu_ui_screen_lock_button);
        button.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (QCL_AndroidDevice.isScreenLockEnable(this)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
