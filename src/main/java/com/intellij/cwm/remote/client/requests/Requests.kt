package com.intellij.cwm.remote.client.requests

import com.jetbrains.codeWithMe.model.ConnectedNotification
import com.jetbrains.codeWithMe.model.DisconnectedNotification
import com.jetbrains.codeWithMe.model.LegacyConnectedNotification
import com.jetbrains.codeWithMe.model.LegacyDisconnectedNotification
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.SessionCredentials
import com.jetbrains.codeWithMe.model.SessionRequest
import java.net.URI

class ConnectedRequest(uri: URI, notification: ConnectedNotification) :
  ApiRequest(uri, "session/connected", notification)

class DisconnectedRequest(uri: URI, notification: DisconnectedNotification) :
  ApiRequest(uri, "session/disconnected", notification)

/**
 * The legacy notifications go to root-level paths and carry no session id or key, only the
 * transport and client details.
 */
class LegacyConnectedRequest(uri: URI, notification: LegacyConnectedNotification) :
  ApiRequest(uri, "connected", notification)

class LegacyDisconnectedRequest(uri: URI, notification: LegacyDisconnectedNotification) :
  ApiRequest(uri, "disconnected", notification)

class AuthenticateRequest(uri: URI, credentials: SessionCredentials) :
  ApiRequest(uri, "session/authenticate", credentials)

class SendSessionRequest(uri: URI, request: SessionRequest) : ApiRequest(uri, "session", request)

class SendQueryRequest(uri: URI, request: QueryRequest) : ApiRequest(uri, "query", request)

/**
 * The token is wrapped in a map, so the body is the JSON object {"oneTimeToken": token}.
 */
class OneTimeTokenRequest(uri: URI, oneTimeToken: String) :
  ApiRequest(uri, "token", mapOf("oneTimeToken" to oneTimeToken))
