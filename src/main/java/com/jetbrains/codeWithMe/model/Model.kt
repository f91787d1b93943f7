/*
 * Holds the requests, notifications and responses exchanged as JSON, which Jackson writes and
 * reads by their property names.
 */
package com.jetbrains.codeWithMe.model

/**
 * Jackson writes a constant by its name, so the JSON holds "DIRECT" or "RELAY".
 */
enum class Transport { DIRECT, RELAY }

/**
 * Jackson writes this as an object, {"value": "..."}, not as a bare string.
 */
data class Identifier(val value: String)

data class SessionCredentials(val sessionId: String, val sessionKey: String)

/**
 * The current notifications carry the session id and key next to the client details; the legacy
 * ones below keep only the transport and client fields.
 */
data class ConnectedNotification(val sessionId: String,
                                 val sessionKey: String,
                                 val transport: Transport,
                                 val connectionClientId: String,
                                 val connectedClientMoniker: Identifier?,
                                 val connectedUserSubject: Identifier?)

/**
 * connectionTimeMs is in milliseconds, so 60_000 is one minute.
 */
data class DisconnectedNotification(val sessionId: String,
                                    val sessionKey: String,
                                    val transport: Transport,
                                    val connectionTimeMs: Long,
                                    val disconnectReason: String,
                                    val connectionClientId: String,
                                    val disconnectedClientMoniker: Identifier?,
                                    val disconnectedUserSubject: Identifier?)

data class LegacyConnectedNotification(val transport: Transport, val connectionClientId: String)

data class LegacyDisconnectedNotification(val transport: Transport,
                                          val connectionTimeMs: Long,
                                          val disconnectReason: String,
                                          val connectionClientId: String)

data class SessionRequest(val name: String)

/**
 * Answers a new session: the id and key make session settings, and the one-time token is redeemed
 * through the token endpoint.
 */
data class SessionResponse(val sessionId: String, val sessionKey: String, val oneTimeToken: String)

data class QueryRequest(val sessionId: String)

data class QueryResponse(val name: String, val connectedClients: List<String>)

data class OneTimeTokenResponse(val sessionId: String)
