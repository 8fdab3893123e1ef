/*
 * Runs one HTTPS request on the IO dispatcher and turns the outcome into a RequestResult. The
 * connection is configured by method, and PUT, POST and PATCH also get a JSON body. A 200 response
 * body becomes Success, any other status becomes Error with the error-stream text, and thrown
 * exceptions are logged and returned as Exception. The connection is disconnected on every path.
 */
package com.zendavel.qnapauthenticator.common

import com.lanmetro.debugtools.DebugLog
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ConnectUtil {
    /**
     * Milliseconds, so 30 seconds, used for both the connect and the read timeout.
     */
    private const val CONNECT_TIMEOUT = 30_000

    suspend fun request(
        url: String,
        headerProperty: Map<String, String>? = null,
        data: String = "",
        method: String = "GET"
    ): RequestResult = withContext(Dispatchers.IO) {

        // Declared outside the try so the finally block can disconnect a connection that was
        // opened before a failure.
        var httpConnection: HttpsURLConnection? = null

        try {

            // Only HTTPS connections are handled; anything else is reported as an exception result
            (URL(url).openConnection() as? HttpsURLConnection)?.run {

                httpConnection = this

                requestMethod = method

                headerProperty?.let {
                    it.forEach { entry -> addRequestProperty(entry.key, entry.value) }
                }

                // Only the write methods enable output; GET and DELETE send no body.
                when (method) {
                    "GET", "DELETE" -> {
                        useCaches = false
                        doInput = true
                        doOutput = false
                        readTimeout = CONNECT_TIMEOUT
                        connectTimeout = CONNECT_TIMEOUT
                    }
                    "PUT", "POST", "PATCH" -> {
                        useCaches = false
                        doInput = true
                        doOutput = true
                        readTimeout = CONNECT_TIMEOUT
                        connectTimeout = CONNECT_TIMEOUT
                        addRequestProperty("Content-Type", "application/json; charset=utf-8")

                        // The fixed length must be the byte count, not the character count: "é" is
                        // one character but two UTF-8 bytes, so a length of 1 would break the
                        // body.
                        val byteArray = data.toByteArray()
                        setFixedLengthStreamingMode(byteArray.size)

                        val dataOutputStream = DataOutputStream(outputStream)

                        dataOutputStream.write(byteArray)
                    }
                    else -> TODO("Not Implemented")
                }

                val result = StringBuilder()

                // Reading responseCode sends the request, so the body has to be fully written
                // before this line.
                return@withContext if (responseCode == 200) {
                    BufferedReader(InputStreamReader(inputStream)).forEachLine { result.append("$it\n") }

                    RequestResult.Success(result.toString())
                } else {
                    // A status with no body (any non-200 success, or an error without one) has no
                    // error stream; it is reported as Error with an empty message.
                    errorStream?.let { stream -> BufferedReader(InputStreamReader(stream)).forEachLine { result.append("$it\n") } }

                    RequestResult.Error(responseCode, result.toString())
                }
            } ?: return@withContext RequestResult.Exception(IllegalArgumentException())
        } catch (e: Exception) {
            // Network, timeout and I/O failures all end up here instead of reaching the caller.
            DebugLog.log(e)
            return@withContext RequestResult.Exception(e)
        } finally {
            httpConnection?.disconnect() ?: Unit
        }
    }
}
