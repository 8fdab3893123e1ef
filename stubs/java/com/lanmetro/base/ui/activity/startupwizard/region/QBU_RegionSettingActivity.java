// Stand-in for the maker's library class QBU_RegionSettingActivity (not available): written from its callers.
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

/**
 * Lets the user choose the service region (global or China) and saves it with QCL_RegionUtil.
 * Extra "QBU_REGION_TYPE" 1 marks the first-launch page, which must be answered: it has no up
 * arrow and Back saves the shown choice. Extra "QBU_REGION_STYLE" carries the page look.
 */
public class QBU_RegionSettingActivity extends AppCompatActivity {
    private static final String EXTRA_REGION_TYPE = "QBU_REGION_TYPE";
    private static final int REGION_TYPE_FIRST_LAUNCH = 1;

    private RadioButton mGlobalButton;
    private boolean mFirstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstLaunch = getIntent() != null && getIntent().getIntExtra(EXTRA_REGION_TYPE, 0) == REGION_TYPE_FIRST_LAUNCH;
        setContentView(R.layout.qbu_ui_message_page);
        setTitle(R.string.qbu_ui_region_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!mFirstLaunch);
        }
        ((TextView) findViewById(R.id.qbu_ui_page_title)).setText(R.string.qbu_ui_region_title);
        ((TextView) findViewById(R.id.qbu_ui_page_message)).setText(R.string.qbu_ui_region_message);

        RadioGroup choices = findViewById(R.id.qbu_ui_page_choices);
        choices.setVisibility(View.VISIBLE);
        mGlobalButton = new RadioButton(this);
        mGlobalButton.setId(View.generateViewId());
        mGlobalButton.setText(R.string.qbu_ui_region_global);
        RadioButton chinaButton = new RadioButton(this);
        chinaButton.setId(View.generateViewId());
        chinaButton.setText(R.string.qbu_ui_region_china);
        choices.addView(mGlobalButton);
        choices.addView(chinaButton);
        choices.check(QCL_RegionUtil.isInChina(this) ? chinaButton.getId() : mGlobalButton.getId());

        Button confirm = findViewById(R.id.qbu_ui_page_button);
        confirm.setText(R.string.qbu_ui_ok);
        confirm.setOnClickListener(v -> saveAndFinish());
    }

    private void saveAndFinish() {
        QCL_RegionUtil.setInChina(this, !mGlobalButton.isChecked());
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mFirstLaunch) {
            saveAndFinish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
