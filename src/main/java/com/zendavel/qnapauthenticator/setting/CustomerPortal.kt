/*
 * Adds flags to the help-desk portal's launch intent showing which authenticator features hold
 * data. It takes the parent's intent and counts saved servers, QCloud account history and OTP
 * entries. Each extra is added only when its count is above zero; otherwise it is left out.
 */
package com.zendavel.qnapauthenticator.setting

import android.content.Context
import android.content.Intent
import com.zendavel.helpdesk.QHL_CustomerPortal
import com.zendavel.qnapauthenticator.OTP.Utility.OTPDatabaseHelper
import com.zendavel.qnapauthenticator.UILApplication
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController
import kotlinx.coroutines.runBlocking

class CustomerPortal(pageType: Int) : QHL_CustomerPortal(pageType) {
    override fun createIntentWithData(): Intent {
        val intent = super.createIntentWithData()

        // runBlocking holds the calling thread until the suspend count query returns, so the
        // intent is complete before it is returned.
        runBlocking {
            val context: Context = UILApplication.getGlobalApplicationContext()

            val qcloudServerCount = QBW_ServerController(context).getSeverListCount()
            val historyCount = QAuthRoomDb.invoke(context).qCloudAccounts().getCountSuspend()

            // Either source is enough: 0 servers plus 2 history rows gives 2, so the QAuth flag is
            // set.
            if(qcloudServerCount + historyCount > 0){
                intent.putExtra("key_show_qauth", true)
            }
            if(OTPDatabaseHelper.entryNum(context) > 0){
                intent.putExtra("key_show_totp", true)
            }
        }
        return intent!!
    }
}
