/*
 * Sends one HTTP request and decodes its answer: the path is resolved against a base URI, then the
 * method, body, headers and timeout are applied. One HTTP client, shared by every instance, sends
 * the request and blocks until the reply arrives.
 */
package com.intellij.cwm.client

import com.intellij.cwm.remote.client.requests.RequestOptions
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.reflect.KClass

abstract class HttpClientBase(@Suppress("UNUSED_PARAMETER") connection: ConnectionSettings) {
  abstract val uri: URI

  protected val logger: Logger = LoggerFactory.getLogger(javaClass)

  protected fun sendHttpRequest(url: URI,
                                path: String,
                                method: String,
                                body: String,
                                headers: Map<String, String>,
                                decode: (String, KClass<*>) -> Any,
                                type: KClass<*>,
                                options: RequestOptions): Pair<Any, Int> {
    val builder = HttpRequest.newBuilder(url.resolve(path))
      .method(method, HttpRequest.BodyPublishers.ofString(body))
      .timeout(options.timeout)
    headers.forEach { (name, value) -> builder.header(name, value) }
    val response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    // Any status outside 2xx throws with the status and raw body, so a 404 whose body is "not
    // found" becomes "HTTP 404: not found"; only 2xx bodies reach decode.
    if (response.statusCode() !in 200..299) {
      throw ErrorHttpResponseException(response.statusCode(), response.body())
    }
    return decode(response.body(), type) to response.statusCode()
  }

  private companion object {
    /**
     * Created once with the companion and reused by every subclass instance and call.
     */
    val httpClient: HttpClient = HttpClient.newHttpClient()
  }
}
