/*
 * Every request is a JSON POST with a 30-second timeout. The payload is encoded when the request
 * is built, so a payload Jackson cannot write fails in the constructor.
 */
package com.intellij.cwm.remote.client.requests

import com.jetbrains.codeWithMe.model.JsonMapping
import java.net.URI
import java.time.Duration

class Endpoint(val url: URI)

class RequestOptions(val timeout: Duration)

abstract class ApiRequest(uri: URI, val path: String, payload: Any) {
  val endpoint = Endpoint(uri)
  val method = "POST"
  val body = JsonMapping.mapper().encode(payload)
  val headers = mapOf("Content-Type" to "application/json")
  val options = RequestOptions(Duration.ofSeconds(30))
}
