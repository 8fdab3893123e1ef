/*
 * Searches the servers stored by the base controller for the saved account that belongs to a given
 * NAS identity and user name.
 */
package com.zendavel.qnapauthenticator.NasAccount.controller;

import android.content.Context;

import com.zendavel.qnapauthenticator.NasAccount.Data.NasAccount;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.List;

public class NasAccountController extends QBW_ServerController {
    public NasAccountController(Context context) {
        super(context);
    }

    public NasAccount getMatchingNasAccount(String cuid, String mac0, String username)
    {
        NasAccount nasAccount = null;
        List<QCL_Server> serverList = getServerList();

        for(QCL_Server server : serverList)
        {
            // Names compare case-insensitively, and either cuid or mac0 must match exactly. Each
            // id counts only when non-empty, so blank ids never match. The first match wins, and
            // the result is null when none match.
            if(server.getUsername().equalsIgnoreCase(username) && ((!cuid.isEmpty() && cuid.equals(server.getCuid())) || (!mac0.isEmpty() && mac0.equals(server.getMAC0()))))
            {
                nasAccount = new NasAccount(server);
                break;
            }
        }

        return nasAccount;
    }
}
