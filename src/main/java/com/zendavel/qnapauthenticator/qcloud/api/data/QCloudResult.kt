/*
 * Sealed base for results that carry a mutable status code and message, which subclasses override.
 * The code defaults to CODE_DEFAULT_ERROR, so a result reads as failed until a code is assigned;
 * CODE_SUCCESS is zero.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

sealed class QCloudResult(
    open var code: Int = CODE_DEFAULT_ERROR,
    open var message: String = ""
) {
    companion object {
        const val CODE_SUCCESS = 0
        const val CODE_DEFAULT_ERROR = -1
        const val CODE_EXCEPTION = -2

        const val CODE_NO_APP_MATCH_ACCOUNT = -3
        const val CODE_INVALID_TOKEN = 1004013
        const val CODE_INVALID_DATA = 1004014
        const val CODE_INVALID_PASSCODE = 1004015
        const val CODE_UNKNOWN_VERIFICATION_METHOD = 1004016
        const val CODE_INVALID_VERIFICATION_CODE = 1004017
        const val CODE_INVALID_QAUTH_CONFIGURATION = 1004018
        const val CODE_MOBILE_INFO_MISSING = 1004019
        const val CODE_INVALID_QAUTH_REGISTRATION_INFO = 1004020
    }
}
