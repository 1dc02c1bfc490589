package com.game.payment

import android.os.Handler
import android.os.Looper
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

interface ApiCallback<T> {
    fun onSuccess(response: T)
    fun onFailed(error: SdkErrorException)
}

/** An ApiCallback made of two functions. */
fun apiCallback(onFailed: (SdkErrorException) -> Unit, onSuccess: (JSONObject) -> Unit) = object : ApiCallback<JSONObject> {
    override fun onSuccess(response: JSONObject) = onSuccess(response)
    override fun onFailed(error: SdkErrorException) = onFailed(error)
}

/**
 * Form POSTs to the SDK server on a background thread. Requests go in the order they are made. A reply with code 0 reaches onSuccess whole;
 * any other code, or an I/O or JSON failure (code -1), reaches onFailed. Both run on the main thread.
 */
object ApiRequester {
    /** The server; the string resource qg_api_url unless set at run time. */
    var baseUrl: String? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun post(path: String, params: Map<String, String>, callback: ApiCallback<JSONObject>) {
        val url = (baseUrl ?: SDKImpl.getInstance().context.getString(R.string.qg_api_url)) + path
        executor.execute {
            val reply = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { out ->
                    out.write(params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
                }
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                main.post { callback.onFailed(SdkErrorException(-1, e.toString())) }
                return@execute
            }
            main.post {
                val code = reply.optInt("code", -1)
                if (code == 0) callback.onSuccess(reply) else callback.onFailed(SdkErrorException(code, reply.optString("msg")))
            }
        }
    }
}

object LoginTracker {
    fun requestSendCode(email: String, type: Int, callback: ApiCallback<JSONObject>) =
        ApiRequester.post("/v1/auth/sendMailCode", mapOf("email" to email, "type" to type.toString()), callback)

    fun requestResetPassword(email: String, code: String, password: String, callback: ApiCallback<JSONObject>) =
        ApiRequester.post("/v1/auth/resetPassword", mapOf("email" to email, "code" to code, "password" to password), callback)

    fun trackPageShown() = AnalyticsTracker.getInstance().logEvent("email_login_page_shown")
}
