package com.zendavel.qnapauthenticator.qcloud.api.data

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Carries code and message plus an optional Response, null by default, whose verifyCode is read
 * from the nested JSON field code.
 */
data class QCloudGetCodeResult(
    override var code: Int = -1,
    override var message: String = "",
    val result : Response? = null
) : QCloudResult(code,message) {
    data class Response(
        @JsonProperty("code")
        val verifyCode : String = ""
    )
}
