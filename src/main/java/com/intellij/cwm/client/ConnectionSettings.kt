/*
 * Settings always name the server URL; session settings add the session id and key, while token
 * settings carry only the URL.
 */
package com.intellij.cwm.client

interface ConnectionSettings {
  val serverUrl: String
}

data class SessionConnectionSettings(override val serverUrl: String,
                                     val sessionId: String,
                                     val sessionKey: String) : ConnectionSettings

data class TokenConnectionSettings(override val serverUrl: String) : ConnectionSettings
