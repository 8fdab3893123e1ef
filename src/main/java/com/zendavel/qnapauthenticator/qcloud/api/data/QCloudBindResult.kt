/*
 * Holds a bind reply whose code defaults to -1; Jackson maps the JSON keys reg_id and reg_key onto
 * regId and regKey.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

import com.fasterxml.jackson.annotation.JsonProperty

data class QCloudBindResult(
    override var code: Int = -1,
    override var message: String = "",
    val result: Response? = null
) : QCloudResult(code, message) {
    data class Response(
        @JsonProperty("reg_id") val regId: String = "",
        @JsonProperty("reg_key") val regKey: String = ""
    )
}
