/*
 * Declares suspending calls to a QCloud service, each taking a region that defaults to 0 and a
 * uid. bind, getCode, verify and event also take a token, while auth takes regId and regKey, the
 * field names of QCloudBindResult's response.
 */
package com.zendavel.qnapauthenticator.qcloud.api

import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudAuthResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudBindResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudGetCodeResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult

interface QCloudInterface {

    suspend fun bind(region: Int = 0, uid: String, token: String): QCloudBindResult
    /**
     * A call that leaves out passcode resolves to the overload above, because Kotlin prefers the
     * candidate that needs no default values.
     */
    suspend fun bind(region: Int = 0, uid: String, token: String, passcode: String = ""): QCloudBindResult

    suspend fun getCode(region: Int = 0, uid: String, token: String): QCloudGetCodeResult

    suspend fun verify(
        region: Int = 0,
        uid: String,
        token: String,
        status: String,
        passcode: String = "",
        message: String = ""
    ): QCloudVerifyResult

    suspend fun event(
        region: Int = 0,
        uid: String,
        token: String
    ): QCloudEventResult

    suspend fun auth(
        region: Int = 0,
        uid: String,
        regId: String,
        regKey: String
    ): QCloudAuthResult
}
