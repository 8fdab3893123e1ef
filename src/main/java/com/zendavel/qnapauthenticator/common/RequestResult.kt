/*
 * Models a request outcome: Success holds body text, Error an HTTP code and message, Exception a
 * thrown cause.
 */
package com.zendavel.qnapauthenticator.common

sealed class RequestResult {
    data class Success(val data: String) : RequestResult()
    data class Error(val httpCode: Int = -1, val errorMsg: String? = null) : RequestResult()
    data class Exception(val exception: Throwable) : RequestResult()
}
