/*
 * Declares the calls a session client makes, and create builds the HTTP implementation from either
 * kind of settings. SessionClientTest expects connect, disconnect and authenticate to need session
 * settings and exchangeOneTimeToken to need token settings, throwing IllegalArgumentException
 * otherwise. sendRequest and sendQuery are used with both kinds.
 */
package com.intellij.cwm.client

import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.Transport

interface SessionClient {
  fun connect(transport: Transport,
              connectionClientId: String,
              connectedClientMoniker: String?,
              connectedUserSubject: String?)

  fun disconnect(transport: Transport,
                 connectionTimeMs: Long,
                 disconnectReason: String,
                 connectionClientId: String,
                 disconnectedClientMoniker: String?,
                 disconnectedUserSubject: String?)

  fun sendRequest(request: SessionRequest): SessionResponse

  fun sendQuery(request: QueryRequest): QueryResponse

  fun authenticate()

  fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse

  companion object {
    fun create(connection: ConnectionSettings): SessionClient = HttpSessionClient(connection)
  }
}
