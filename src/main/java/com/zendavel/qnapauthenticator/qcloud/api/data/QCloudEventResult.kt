/*
 * Adds a QCloudEvent payload to the code and message passed to QCloudResult.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

data class QCloudEventResult(
    override var code: Int = -1,
    override var message: String = "",
    val result : QCloudEvent = QCloudEvent(),
) : QCloudResult(code,message)
