/*
 * Hosts the about fragment in a toolbar activity and carries device details to the feedback
 * interface. Callers build the launch Intent with a createIntent overload. onCreate copies the
 * five string extras into fields, and the QBU_INASDetailInfo getters return them on request.
 */
package com.zendavel.qnapauthenticator.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

public class AboutWithCommActivity extends QBU_AboutWithToolbar implements QBU_INASDetailInfo {
    private String firmWareVersion;
    private String nasModel;
    private String nasDisplayName;
    private String stationName;
    private String stationVersion;

    @Override
    protected Fragment getAboutFragment() {
        return new AboutFragment();
    }

    /**
     * This launches without device details, so every getter returns null after onCreate.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AboutWithCommActivity.class);
    }
    /**
     * These extra keys must match the ones read in onCreate. A null argument is read back as null.
     */
    public static Intent createIntent(Context context, String firmWareVersion, String nasModel, String nasDisplay, String stationName, String stationVersion){
        Intent intent = new Intent(context, AboutWithCommActivity.class);
        intent.putExtra("key_firmware_version", firmWareVersion);
        intent.putExtra("key_nas_model", nasModel);
        intent.putExtra("key_nas_display", nasDisplay);
        intent.putExtra("key_station_name", stationName);
        intent.putExtra("key_station_version", stationVersion);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are filled only after super.onCreate returns. Any getter called during the
        // base creation therefore still sees null.
        super.onCreate(savedInstanceState);
        firmWareVersion = getIntent().getStringExtra("key_firmware_version");
        nasModel = getIntent().getStringExtra("key_nas_model");
        nasDisplayName = getIntent().getStringExtra("key_nas_display");
        stationName = getIntent().getStringExtra("key_station_name");
        stationVersion = getIntent().getStringExtra("key_station_version");
    }

    @Override
    public String getFirmwareVersion() {
        return firmWareVersion;
    }

    @Override
    public String getNASModel() {
        return nasModel;
    }

    @Override
    public String getNASDisplay() {
        return nasDisplayName;
    }

    @Override
    public String getStationName() {
        return stationName;
    }

    @Override
    public String getStationVersion() {
        return stationVersion;
    }
}
