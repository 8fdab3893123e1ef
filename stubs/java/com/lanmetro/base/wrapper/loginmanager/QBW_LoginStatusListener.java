// Stand-in for the maker's library class QBW_LoginStatusListener (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * What QBW_NASLoginHandler reports during a login; loginFinished (inherited) comes last, on the
 * main thread, with an empty sid when the login failed.
 */
public interface QBW_LoginStatusListener extends QBW_NASLoginHandler.LoginServerStatusListener {
    void sendInformation(String information);

    void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem connectAddress);

    void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem connectAddress);

    void notifyBatteryInfo(String batteryLevel, String chargingStatus);

    void notifyTwoStepVerification(boolean showLoginScreen);

    void updateServerAsForceSSL(QCL_Server server);

    void notifyConnectionTypeChange(String connectionType);
}
