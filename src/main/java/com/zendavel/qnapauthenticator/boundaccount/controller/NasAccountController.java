/*
 * Finds the stored server that matches a username and a device given by cuid or mac0, and wraps it
 * in a NasAccount. The servers come from the inherited getServerList.
 */
package com.zendavel.qnapauthenticator.boundaccount.controller;

import android.content.Context;

import com.zendavel.qnapauthenticator.boundaccount.Data.NasAccount;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class NasAccountController extends QBW_ServerController {
    public NasAccountController(Context context)
    {
        super(context);
    }

    public NasAccount getMatchingNasAccount(String cuid, String mac0, String username) {
        for(QCL_Server server : getServerList()) {
            // The username compares without case. An empty cuid or mac0 is skipped, so it can't
            // match a blank server field. The first match in list order wins, and null means none
            // matched.
            if (server.getUsername().equalsIgnoreCase(username) &&
                    ( (!cuid.isEmpty() && cuid.equals(server.getCuid())) ||
                            !mac0.isEmpty() && mac0.equals(server.getMAC0())) ) {
                return new NasAccount(server);
            }
        }
        return null;
    }
}
