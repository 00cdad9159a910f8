/*
 * Sends every server call of the library through one suspend function on the IO dispatcher. It
 * builds the URL or body from the parameters, opens an HttpURLConnection with the common headers
 * and reads the status. It then turns the JSON answer into a SalesIQResponse holding data, an
 * error built from the error object, or a failure. Requests with files go through writeMultipart,
 * which streams them in chunks and reports upload percentages.
 */
package remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.utils.LiveChatUtil
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import server.ServerUrls
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The library's calls to its server: parameters go form-encoded (multipart with files), answers
 * come as {"data": …, "more_data_available": …} or {"error": {"code", "message"}}.
 */
internal object HttpClient {

    /**
     * Null parameters are dropped. For GET the rest form the query string, and for other methods
     * they form the body. With files the body is multipart instead. onProgress is called only
     * during multipart uploads.
     */
    suspend fun <T> request(
        method: String,
        path: String,
        parameters: Map<String, Any?>,
        type: Type,
        files: List<File>? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): SalesIQResponse<T> = withContext(Dispatchers.IO) {
        try {
            // Keys and values are URL-encoded as UTF-8, and a value is sent as its toString. For
            // example, mapOf("a" to "x y", "b" to null, "n" to 5) gives a=x+y&n=5.
            val query = parameters.filterValues { it != null }.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
            }
            // The query is appended only for GET; with no non-null parameters no ? is added.
            val url = ServerUrls.getBaseUrl() + path + if (method == "GET" && query.isNotEmpty()) "?$query" else ""
            // The shared headers are applied first, before the method and any body are set on the
            // same connection.
            val connection = LiveChatUtil.getCommonHeaders(URL(url).openConnection() as HttpURLConnection)
            connection.requestMethod = method
            // Any non-GET method writes a body, and doOutput must be true before the output stream
            // is opened.
            if (method != "GET") {
                connection.doOutput = true
                if (files.isNullOrEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // The same query text used for GET URLs becomes the form body here.
                    connection.outputStream.use { it.write(query.toByteArray()) }
                } else {
                    writeMultipart(connection, parameters, files, onProgress)
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            // From status 400 up the body comes from the error stream, which may be null. orEmpty
            // turns a missing body into an empty string, and an empty body becomes an empty JSON
            // object.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object throws here, and the catch below turns that into a
            // failure.
            val json = if (body.isEmpty()) JsonObject() else JsonParser.parseString(body).asJsonObject
            if (code < 400) {
                // For Unit the data is always null; otherwise the data member is parsed into the
                // requested type. more_data_available counts only when it is true, so an absent
                // member means false.
                SalesIQResponse<T>(
                    if (type == Unit::class.java) null else GsonProvider.getGson().fromJson<T>(json.get("data"), type),
                    moreDataAvailable = json.get("more_data_available")?.asBoolean == true,
                )
            } else {
                // The error object may be absent. Then the message falls back to HTTP and the
                // status, for example HTTP 503, and the error code is null.
                val error = json.getAsJsonObject("error")
                val message = error?.get("message")?.asString ?: "HTTP $code"
                SalesIQResponse(
                    error = SalesIQResponse.Error(
                        IOException(message),
                        SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(error?.get("code")?.asInt, message)),
                    ),
                )
            }
        } catch (e: Exception) {
            // Any Exception, from a malformed URL to a dropped connection or a parse error,
            // becomes a failure response instead of escaping.
            SalesIQResponse.failure(e)
        }
    }

    /**
     * Writes one form-data part per non-null parameter, then one part named file per file.
     * Parameter values go in as their toString, not URL-encoded.
     */
    private fun writeMultipart(connection: HttpURLConnection, parameters: Map<String, Any?>, files: List<File>, onProgress: ((Int) -> Unit)?) {
        // The boundary takes the current time, so it differs between calls made at different
        // milliseconds.
        val boundary = "----livechat" + System.currentTimeMillis()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Total bytes of all files, at least 1, so the percentage below never divides by zero when
        // every file is empty.
        val total = files.sumOf { it.length() }.coerceAtLeast(1)
        var sent = 0L
        // use closes the stream after the closing boundary is written, which ends the request
        // body.
        connection.outputStream.use { out ->
            parameters.filterValues { it != null }.forEach { (key, value) ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray())
            }
            files.forEach { file ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n\r\n".toByteArray())
                file.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Reads up to 8192 bytes per chunk; a negative count marks the end of the
                        // file.
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        sent += read
                        // The percentage covers all files' bytes sent so far. With files of 30,000
                        // and 10,000 bytes, the first 8192-byte chunk gives 8192*100/40000 = 20,
                        // and the last chunk of the second file gives 100.
                        onProgress?.invoke((sent * 100 / total).toInt())
                    }
                }
                // Each file's bytes end with CRLF before the next boundary line.
                out.write("\r\n".toByteArray())
            }
            // The boundary followed by two dashes closes the multipart body.
            out.write("--$boundary--\r\n".toByteArray())
        }
    }
}
