/*
 * Runs the QCloud sign-in flows on the IO dispatcher by wrapping QCloudApi calls.
 * checkLoginRequest polls for a pending event. It gets a temporary token through auth when the
 * account has none, fetches the event with that token, and for Verification events fetches and
 * RSA-decrypts a code through getVerifyCode. qrcodeAuth and approvalAuth then answer an event by
 * calling verify with its uid and token. The account object passed in is shared mutable state:
 * this code writes its tempToken and crtErrorCode, and the next poll reads them.
 */
package com.zendavel.qnapauthenticator.qcloud.api

import com.zendavel.qnapauthenticator.UILApplication
import com.zendavel.qnapauthenticator.boundaccount.utility.RsaHelper
import com.zendavel.qnapauthenticator.common.CommonResource
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudAuthResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult
import com.zendavel.qnapauthenticator.repository.qcloud.QAuthRoomDb
import com.zendavel.qnapauthenticator.repository.qcloud.QCloudAccount
import com.lanmetro.debugtools.DebugLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QCloudAuthHelper {
    /**
     * Both fields are created once per helper; the application context is also used for database
     * access and resource lookups.
     */
    private val context = UILApplication.getGlobalApplicationContext()
    private val qCloudApi: QCloudApi = QCloudApi(context)

    suspend fun qrcodeAuth(
        event: QCloudEvent
    ): QCloudVerifyResult {
        return withContext(Dispatchers.IO) {
            // Before touching the database or network, this returns local code -1 for any binding
            // event, any event missing its token or uid, and any event that is not a QR code
            // event.
            if (event.isBinding || event.token.isEmpty() || event.uid.isEmpty() || event.verifyType != QCloudEvent.VerifyType.Qrcode) {
                return@withContext QCloudVerifyResult(-1, "QR code auth info not enough")
            }

            //verify account is in DB
            QAuthRoomDb.invoke(context).qCloudAccounts()
                .getAccount(event.uid)
                ?: return@withContext QCloudVerifyResult(QCloudResult.CODE_NO_APP_MATCH_ACCOUNT, "No match account in DB")
            // This is reached only when the uid matches a stored account; the status sent is
            // always the valid constant.
            qCloudApi.verify(
                uid = event.uid,
                token = event.token,
                status = QCloudApi.VALUE_VERIFY_VALID,
            )
        }
    }

    /**
     * isRetry marks the single recursive call made after an expired token; callers normally leave
     * it false.
     */
    suspend fun checkLoginRequest(account: QCloudAccount, isRetry: Boolean = false): QCloudResult {
        return withContext(Dispatchers.IO) {
            if (account.regId.isEmpty() || account.regKey.isEmpty()) {
                return@withContext QCloudAuthResult(-2, "account id/key shouldn't be empty")
            }
            // Accounts flagged by an earlier auth failure stop here with that stored code, so no
            // further auth calls are made for them while crtErrorCode keeps either value.
            if(account.crtErrorCode == QCloudResult.CODE_INVALID_QAUTH_CONFIGURATION ||
                account.crtErrorCode == QCloudResult.CODE_MOBILE_INFO_MISSING) {
                return@withContext QCloudAuthResult(account.crtErrorCode, "account might be unbinded.")
            }
            var tempToken = account.tempToken
            // An empty token means none is cached yet or one was cleared after expiry, so a fresh
            // token is requested with the registration credentials.
            if (tempToken.isEmpty()) {
                val result = qCloudApi.auth(
                    uid = account.uid,
                    regId = account.regId,
                    regKey = account.regKey
                )
                when (result.code) {
                    0 -> {
                        tempToken = result.result?.token ?: ""
                        // Caches the token on the passed account so later polls skip auth; a null
                        // token becomes an empty string, which makes the next call authenticate
                        // again.
                        account.tempToken = tempToken
                    }
                    QCloudResult.CODE_INVALID_QAUTH_CONFIGURATION, QCloudResult.CODE_MOBILE_INFO_MISSING -> {
                        DebugLog.log(account.qid + " auth failed. result:" + result)
                        // Recording the code makes the check at the top short-circuit on every
                        // later call for this account.
                        account.crtErrorCode = result.code
                        return@withContext result
                    }
                    else -> {
                        DebugLog.log(account.qid + " auth failed. result:" + result)
                        return@withContext result
                    }
                }
            }
            val result = qCloudApi.event(token = tempToken, uid = account.uid)
            when (result.code) {
                0 -> {}
                // Example: the cached token has expired, so it is cleared and the call recurses
                // with isRetry true; auth issues a new token and event is called again; a second
                // invalid-token reply is returned as is, so there is at most one retry.
                QCloudResult.CODE_INVALID_TOKEN -> {
                    if (isRetry) {
                        DebugLog.log(account.qid + " polling failed again. result:" + result)
                        return@withContext result
                    }
                    DebugLog.log(account.qid + " token is expired. polling again.")
                    account.tempToken = ""
                    return@withContext checkLoginRequest(account, true)
                }
                else -> {
                    DebugLog.log(account.qid + " polling failed. result:" + result)
                    return@withContext result
                }
            }
            val cloudEvent = result.result
            // Events whose login-request id is already in the finished list return a
            // QCloudEventResult with only the code and message, without the event itself.
            if (CommonResource.finishedApproveRequestSessionIdList.contains(cloudEvent.getLoginRequestUUID())) {
                val receivedDate = cloudEvent.createAt
                // The formatted time feeds only the log line.
                val receivedTime = CommonResource.getReceivedTimeString(
                    context.resources,
                    receivedDate
                )
                DebugLog.log("checkLoginRequest - finished request: type " + cloudEvent.verifyType + " at " + receivedTime)
                return@withContext QCloudEventResult(code = result.code, message = result.message)
            }
            DebugLog.log(account.qid + " polling success with " + cloudEvent.verifyType + " event.")

            if(cloudEvent.isBinding) { //binding request in Verify step, just ignore.
                DebugLog.log("Ignore binding event while verifying.")
                return@withContext result
            }

            when (cloudEvent.verifyType) {
                QCloudEvent.VerifyType.Qrcode, QCloudEvent.VerifyType.Approval -> {}
                QCloudEvent.VerifyType.Verification -> {
                    // The code is fetched, decrypted and stored on the event now, so the returned
                    // result carries it; an empty code turns the whole poll into a local -2
                    // failure.
                    val code = getVerifyCode(cloudEvent)
                    if (code.isNotEmpty()) {
                        cloudEvent.verifyCode = code
                    } else {
                        return@withContext QCloudAuthResult(
                            -2,
                            "Failed to get verify code"
                        )
                    }
                }
                QCloudEvent.VerifyType.None -> {}
            }

            // Qrcode, Approval and None events reach this point unchanged, for the caller to
            // handle.
            return@withContext result
        }
    }

    /**
     * The caller picks the verify status, which is passed straight through; unlike qrcodeAuth,
     * this sends the event's region and passcode and makes no local or database check.
     */
    suspend fun approvalAuth(
        event: QCloudEvent,
        status: String
    ): QCloudVerifyResult {
        return withContext(Dispatchers.IO) {
            qCloudApi.verify(
                region = event.getRegion(),
                uid = event.uid,
                token = event.token,
                status = status,
                passcode = event.passcode
            )
        }
    }

    /**
     * Returns an empty string on any failure: a non-zero API code, a missing or empty encrypted
     * code, or a decryption that yields empty text; callers test for emptiness.
     */
    suspend fun getVerifyCode(event: QCloudEvent): String {
        return withContext(Dispatchers.IO) {
            var resultCode = ""
            val result = qCloudApi.getCode(uid = event.uid, token = event.token)
            if (result.code == 0) {
                val encryptedCode = result.result?.verifyCode
                if (encryptedCode != null && encryptedCode.isNotEmpty()) {
                    val rsaHelper = RsaHelper()
                    // The private key is loaded from the context on every call and then used to
                    // decrypt the server-supplied code.
                    val key = rsaHelper.getRsaPrivateKey(context)
                    resultCode = rsaHelper.decrypt(key, encryptedCode)!!
                    if (resultCode.isEmpty()) {
                        DebugLog.log("Failed to decrypt verify code")
                    }
                    resultCode
                } else {
                    DebugLog.log("getVerifyCode failed. Code:" + result.code + ", msg:" + result.message)
                    resultCode
                }
            } else {
                DebugLog.log("getVerifyCode failed. Code:" + result.code + ", msg:" + result.message)
                resultCode
            }
        }
    }
}
