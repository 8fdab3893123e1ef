/*
 * Concrete QCloudResult whose defaults leave it failing with an empty message.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

data class QCloudVerifyResult(
    override var code: Int = QCloudResult.CODE_DEFAULT_ERROR,
    override var message: String = ""
) : QCloudResult(code, message)
