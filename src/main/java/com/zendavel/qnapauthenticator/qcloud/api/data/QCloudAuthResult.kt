/*
 * Holds an auth reply whose code defaults to -1, with the token in result when present.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

data class QCloudAuthResult(
    override var code: Int = -1,
    override var message: String = "",
    val result: Response? = null
) : QCloudResult(code, message) {
    data class Response(
        val token: String = ""
    )
}
