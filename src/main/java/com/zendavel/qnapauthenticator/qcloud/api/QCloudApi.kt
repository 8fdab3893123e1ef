/*
 * Wraps the cloud account's qnap_auth HTTP endpoints for this device. Each of bind, auth, verify,
 * getCode and event builds a JSON body, POSTs it through ConnectUtil on the IO dispatcher, and
 * maps the RequestResult onto a typed result object. A device description built once in init is
 * reused in the bodies of bind, verify and getCode. bind sends a public key string from RsaHelper,
 * while auth decrypts registration values with RsaHelper's private key and sends only a
 * timestamped hash of them. The region argument picks the China or global host, and the companion
 * also parses QR code JSON into a QCloudEvent.
 */
package com.zendavel.qnapauthenticator.qcloud.api

import android.content.Context
import android.os.Build
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendavel.qnapauthenticator.boundaccount.utility.RsaHelper
import com.zendavel.qnapauthenticator.common.ConnectUtil
import com.zendavel.qnapauthenticator.common.RequestResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudAuthResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudBindResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEvent
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudEventResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudGetCodeResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudResult
import com.zendavel.qnapauthenticator.qcloud.api.data.QCloudVerifyResult
import com.zendavel.qnapauthenticator.service.CloudMessagingService
import com.lanmetro.common.library.util.QCL_AndroidDevice
import com.lanmetro.common.library.util.QCL_HashUtil
import com.lanmetro.common.library.util.QCL_JacksonUtil
import com.lanmetro.common.library.util.QCL_MD5
import com.lanmetro.common.library.util.QCL_RSA
import com.lanmetro.debugtools.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Date

class QCloudApi(private val context: Context) : QCloudInterface {
    private val androidId: String
    private val modelName: String
    private val deviceOS: String
    private val deviceName: String
    /**
     * Filled once in init and then nested unchanged under the "device" key of the bind, verify and
     * getCode bodies; event and auth do not send it.
     */
    private val deviceJsonObject = JSONObject()
    private val appVersion: String

    init {
        // The same Android ID fills both the "imei" and "device_id" fields of the device block.
        androidId = QCL_AndroidDevice.getAndroidId(context)
        modelName = Build.MODEL
        deviceOS = Build.VERSION.RELEASE
        deviceName = QCL_AndroidDevice.getDeviceName()

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Construction throws if the package reports no versionName, so a QCloudApi cannot exist
        // without an app version.
        appVersion = packageInfo.versionName!!

        deviceJsonObject.put("model_name", modelName)
        deviceJsonObject.put("imei", androidId)
        deviceJsonObject.put("device_os", deviceOS)
        deviceJsonObject.put("device_id", androidId)
        deviceJsonObject.put("device_name", deviceName)
        deviceJsonObject.put("device_type", "android")
        deviceJsonObject.put("app_version", appVersion)
    }

    override suspend fun bind(region: Int, uid: String, token: String): QCloudBindResult {
        return withContext(Dispatchers.IO) {
            // Delegates with an empty passcode, which the four-argument overload treats as "no
            // passcode" and leaves out of the body.
            return@withContext bind(region, uid, token, "")
        }
    }

    override suspend fun bind(region: Int, uid: String, token: String, passcode: String): QCloudBindResult {
        return withContext(Dispatchers.IO) {
            val rsaHelper = RsaHelper()
            val publicKey = rsaHelper.getRsaPublicKeyString(context)
            // A missing public key string throws here, outside the try below, so the caller gets
            // the exception instead of a CODE_EXCEPTION result.
            val publicKeyStr = QCL_RSA().bytesToEncodedString(publicKey!!.toByteArray())
            // If this returns null, org.json's put removes the key, so the body then carries no
            // push_notification_token field at all.
            val tokenFromPrefs = CloudMessagingService.getTokenFromPrefs(context)
            val url = "${getDomainUrl(region)}/qnap_auth/bind"
            val jsonBody = JSONObject()
            jsonBody.put("uid", uid)
            jsonBody.put("token", token)
            jsonBody.put("public_key", publicKeyStr)
            jsonBody.put("push_notification_token", tokenFromPrefs)
            jsonBody.put("device", deviceJsonObject)

            if (passcode.isNotEmpty()) {
                jsonBody.put("passcode", passcode)
            }

            // Any exception thrown by request itself propagates; only a returned RequestResult is
            // mapped below.
            val response = ConnectUtil.request(url, null, jsonBody.toString(), "POST")
            DebugLog.log("bind url:$url")
            // The outer try catches failures to parse the Success body, such as malformed JSON,
            // and turns them into CODE_EXCEPTION results.
            return@withContext try {
                when (response) {
                    is RequestResult.Success -> {
                        QCL_JacksonUtil.getJsonMapper().readValue<QCloudBindResult>(response.data)
                    }
                    is RequestResult.Error -> {
                        // An error response may still carry a result-shaped JSON body with the
                        // server's own code and message, so that body is parsed first.
                        try {
                            // A null errorMsg becomes an empty string; Jackson rejects empty
                            // input, so that case lands in the fallback below.
                            QCL_JacksonUtil.getJsonMapper().readValue<QCloudBindResult>(response.errorMsg ?: "")
                        } catch (e: Exception) {
                            QCloudBindResult().apply {
                                // The fallback keeps the raw HTTP status as the code and the
                                // unparsed error text as the message.
                                code = response.httpCode
                                message = response.errorMsg ?: ""
                            }
                        }
                    }
                    is RequestResult.Exception -> {
                        QCloudBindResult().apply {
                            code = QCloudResult.CODE_EXCEPTION
                            message = response.exception.message ?: "Unknown exception"
                        }
                    }
                }
            } catch (e: Exception) {
                QCloudBindResult().apply {
                    code = QCloudResult.CODE_EXCEPTION
                    message = e.message ?: "Unknown exception"
                }
            }
        }
    }

    override suspend fun auth(region: Int, uid: String, regId: String, regKey: String): QCloudAuthResult {
        return withContext(Dispatchers.IO) {
            // Milliseconds since the epoch. The same value is hashed and sent, so the server can
            // rebuild the hash from the body.
            val timestamp = Date().time
            val rsaHelper = RsaHelper()
            val privateKey = rsaHelper.getRsaPrivateKey(context)
            // Both values arrive encrypted and are decrypted with the device's private key. A
            // decryption failure here throws out of auth instead of producing a result object.
            val registrationId = rsaHelper.decrypt(privateKey, regId)
            val registrationKey = rsaHelper.decrypt(privateKey, regKey)
            // Worked example: if regId decrypts to "A" and regKey to "B", this is "A:B". Its MD5
            // joined to a timestamp of 1000 gives "<md5 of A:B>:1000", and the SHA-256 hex of that
            // is what gets sent.
            val registrationInfo = registrationId + ":" + registrationKey
            // SHA-256 over "<md5 of decrypted id:key>:<timestamp>"
            val registrationInfoMd5 = QCL_MD5.getMD5(registrationInfo.toByteArray())
            val hashedRegInfo = QCL_HashUtil.toSha256HexString(registrationInfoMd5 + ":" + timestamp)
            val url = getDomainUrl(region) + "/qnap_auth/auth"
            val jsonBody = JSONObject()
            jsonBody.put("uid", uid)
            // Reads the same Android ID that init stored in androidId.
            jsonBody.put("imei", QCL_AndroidDevice.getAndroidId(context))
            jsonBody.put("hashed_reg_info", hashedRegInfo)
            jsonBody.put("timestamp", timestamp)

            val response = ConnectUtil.request(url, null, jsonBody.toString(), "POST")
            DebugLog.log("QCloud auth url:$url")
            return@withContext try {
                when (response) {
                    is RequestResult.Success -> {
                        QCL_JacksonUtil.getJsonMapper().readValue<QCloudAuthResult>(response.data)
                    }
                    is RequestResult.Error -> {
                        try {
                            QCL_JacksonUtil.getJsonMapper().readValue<QCloudAuthResult>(response.errorMsg ?: "")
                        } catch (e: Exception) {
                            QCloudAuthResult().apply {
                                code = response.httpCode
                                message = response.errorMsg ?: ""
                            }
                        }
                    }
                    is RequestResult.Exception -> {
                        QCloudAuthResult().apply {
                            code = QCloudResult.CODE_EXCEPTION
                            message = response.exception.message ?: "Unknown exception"
                        }
                    }
                }
            } catch (e: Exception) {
                QCloudAuthResult().apply {
                    code = QCloudResult.CODE_EXCEPTION
                    message = e.message ?: "Unknown exception"
                }
            }
        }
    }

    /**
     * status is sent as given. passcode and message are each added only when non-empty.
     */
    override suspend fun verify(region: Int, uid: String, token: String, status: String, passcode: String, message: String): QCloudVerifyResult {
        return withContext(Dispatchers.IO) {
            val url = getDomainUrl(region) + "/qnap_auth/auth/verify"
            val jsonBody = JSONObject()
            jsonBody.put("uid", uid)
            jsonBody.put("token", token)
            jsonBody.put("status", status)
            jsonBody.put("device", deviceJsonObject)

            if (passcode.isNotEmpty()) {
                jsonBody.put("passcode", passcode)
            }

            if (message.isNotEmpty()) {
                jsonBody.put("message", message)
            }

            val response = ConnectUtil.request(url, null, jsonBody.toString(), "POST")
            DebugLog.log("QCloud verify url:$url")
            return@withContext try {
                when (response) {
                    is RequestResult.Success -> {
                        QCL_JacksonUtil.getJsonMapper().readValue<QCloudVerifyResult>(response.data)
                    }
                    is RequestResult.Error -> {
                        try {
                            QCL_JacksonUtil.getJsonMapper().readValue<QCloudVerifyResult>(response.errorMsg ?: "")
                        } catch (e: Exception) {
                            QCloudVerifyResult().apply {
                                code = response.httpCode
                                // `this.` is required because the method's message parameter
                                // shadows the result's property inside apply; without it, the
                                // assignment would target the parameter and fail to compile.
                                this.message = response.errorMsg ?: ""
                            }
                        }
                    }
                    is RequestResult.Exception -> {
                        QCloudVerifyResult().apply {
                            code = QCloudResult.CODE_EXCEPTION
                            this.message = response.exception.message ?: "Unknown exception"
                        }
                    }
                }
            } catch (e: Exception) {
                QCloudVerifyResult().apply {
                    code = QCloudResult.CODE_EXCEPTION
                    this.message = e.message ?: "Unknown exception"
                }
            }
        }
    }

    override suspend fun getCode(region: Int, uid: String, token: String): QCloudGetCodeResult {
        return withContext(Dispatchers.IO) {
            val url = getDomainUrl(region) + "/qnap_auth/auth/code"
            val jsonBody = JSONObject()
            jsonBody.put("uid", uid)
            jsonBody.put("token", token)
            // getCode identifies the device the same way verify does, through the shared device
            // block.
            jsonBody.put("device", deviceJsonObject)

            val response = ConnectUtil.request(url, null, jsonBody.toString(), "POST")
            DebugLog.log("QCloud get code url:$url")
            return@withContext try {
                when (response) {
                    is RequestResult.Success -> {
                        QCL_JacksonUtil.getJsonMapper().readValue<QCloudGetCodeResult>(response.data)
                    }
                    is RequestResult.Error -> {
                        try {
                            QCL_JacksonUtil.getJsonMapper().readValue<QCloudGetCodeResult>(response.errorMsg ?: "")
                        } catch (e: Exception) {
                            QCloudGetCodeResult().apply {
                                code = response.httpCode
                                message = response.errorMsg ?: ""
                            }
                        }
                    }
                    is RequestResult.Exception -> {
                        QCloudGetCodeResult().apply {
                            code = QCloudResult.CODE_EXCEPTION
                            message = response.exception.message ?: "Unknown exception"
                        }
                    }
                }
            } catch (e: Exception) {
                QCloudGetCodeResult().apply {
                    code = QCloudResult.CODE_EXCEPTION
                    message = e.message ?: "Unknown exception"
                }
            }
        }
    }

    /**
     * Unlike bind, verify and getCode, the event body carries only uid and token, with no device
     * block.
     */
    override suspend fun event(region: Int, uid: String, token: String): QCloudEventResult {
        return withContext(Dispatchers.IO) {
            val url = getDomainUrl(region) + "/qnap_auth/event"
            val jsonBody = JSONObject()
            jsonBody.put("uid", uid)
            jsonBody.put("token", token)

            val response = ConnectUtil.request(url, null, jsonBody.toString(), "POST")
            DebugLog.log("QCloud event url:$url")
            return@withContext try {
                when (response) {
                    is RequestResult.Success -> {
                        QCL_JacksonUtil.getJsonMapper().readValue<QCloudEventResult>(response.data)
                    }
                    is RequestResult.Error -> {
                        try {
                            QCL_JacksonUtil.getJsonMapper().readValue<QCloudEventResult>(response.errorMsg ?: "")
                        } catch (e: Exception) {
                            QCloudEventResult().apply {
                                code = response.httpCode
                                message = response.errorMsg ?: ""
                            }
                        }
                    }
                    is RequestResult.Exception -> {
                        QCloudEventResult().apply {
                            code = QCloudResult.CODE_EXCEPTION
                            message = response.exception.message ?: "Unknown exception"
                        }
                    }
                }
            } catch (e: Exception) {
                QCloudEventResult().apply {
                    code = QCloudResult.CODE_EXCEPTION
                    message = e.message ?: "Unknown exception"
                }
            }
        }
    }

    // Region 1 is served by the China site, every other region by the global site
    private fun getDomainUrl(region: Int): String {
        // Example: bind with region 1 posts to PRODUCTION_SITE_CHINA + "/qnap_auth/bind". Region
        // 0, 2 or a negative value all go to PRODUCTION_SITE.
        return when (region) {
            1 -> PRODUCTION_SITE_CHINA
            else -> PRODUCTION_SITE
        }
    }

    companion object {
        private const val PRODUCTION_SITE = "https://account.cloud.example"
        private const val PRODUCTION_SITE_CHINA = "https://account.cloud-cn.example"
        private const val DEV_SITE = "https://dev-account.cloud.example"
        private const val DEV_SITE_CHINA = "https://dev-account.cloud-cn.example"
        private const val ALPHA_SITE = "https://alpha-account.cloud.example"
        private const val ALPHA_SITE_CHINA = "https://alpha-account.cloud-cn.example"
        /**
         * Plain vals rather than const, so Java callers reach them through Companion getters, not
         * static fields.
         */
        val VALUE_VERIFY_VALID = "valid"
        val VALUE_VERIFY_INVALID = "invalid"
        val VALUE_VERIFY_REJECT = "reject"

        /**
         * Parses raw QR content as a QCloudEvent JSON object.
         */
        fun parseQrCodeResult(content: String): QCloudEvent {
            return try {
                QCL_JacksonUtil.getJsonMapper().readValue<QCloudEvent>(content)
            } catch (e: Exception) {
                DebugLog.log(e)
                QCloudEvent()
            }
        }
    }
}
