/*
 * Implements a session client that reports connect and disconnect events, forwards session
 * requests and queries, authenticates, and trades one-time tokens with a server whose base address
 * comes from the connection settings. Most calls go through execute, which sends an ApiRequest via
 * sendHttpRequest and turns a 404 into EndpointNotFoundException. Connect and disconnect send the
 * full notification first, and on an IOException resend a reduced legacy notification; neither
 * passes a send failure to the caller. Messages for logs and argument checks come from
 * decodeString, which decodes a string table built once in the companion init block and caches
 * each result.
 */
package com.intellij.cwm.client

import com.intellij.cwm.remote.client.requests.ApiRequest
import com.intellij.cwm.remote.client.requests.AuthenticateRequest
import com.intellij.cwm.remote.client.requests.ConnectedRequest
import com.intellij.cwm.remote.client.requests.DisconnectedRequest
import com.intellij.cwm.remote.client.requests.LegacyConnectedRequest
import com.intellij.cwm.remote.client.requests.LegacyDisconnectedRequest
import com.intellij.cwm.remote.client.requests.OneTimeTokenRequest
import com.intellij.cwm.remote.client.requests.SendQueryRequest
import com.intellij.cwm.remote.client.requests.SendSessionRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectedNotification
import com.jetbrains.codeWithMe.model.DisconnectedNotification
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.JsonMapping
import com.jetbrains.codeWithMe.model.LegacyConnectedNotification
import com.jetbrains.codeWithMe.model.LegacyDisconnectedNotification
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionCredentials
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Session operations need SessionConnectionSettings and token exchange needs
 * TokenConnectionSettings; each method checks the kind it needs before building a request.
 */
internal class HttpSessionClient(private val connection: ConnectionSettings) : HttpClientBase(connection), SessionClient {
  /**
   * The URI is parsed again on every access, so a malformed serverUrl throws URISyntaxException
   * from whichever method first builds a request.
   */
  @get:Throws(URISyntaxException::class)
  override val uri: URI
    get() = URI(connection.serverUrl)

  /**
   * Reports a connection as best effort: only the settings check can throw, and send failures are
   * logged and dropped.
   */
  override fun connect(transport: Transport,
                       connectionClientId: String,
                       connectedClientMoniker: String?,
                       connectedUserSubject: String?) {
    // This check sits outside the try, so wrong settings throw IllegalArgumentException to the
    // caller. The smart cast it gives makes sessionId and sessionKey readable below.
    require(connection is SessionConnectionSettings) {
      decodeString(446424420 + (-22699).toChar().code, -446424420 + -(-25007).toChar().code, 7232278442318L.toInt())
    }
    try {
      // A null moniker or subject stays null rather than being wrapped in an Identifier.
      val request = ConnectedRequest(uri, ConnectedNotification(
        connection.sessionId,
        connection.sessionKey,
        transport,
        connectionClientId,
        connectedClientMoniker?.let(::Identifier),
        connectedUserSubject?.let(::Identifier)
      ))
      // Any exception that is not an IOException, including EndpointNotFoundException for a 404,
      // goes to the general catch further down.
      execute<EmptyResponse>(request)
    } catch (e: IOException) {
      // Logged at info level because a fallback attempt follows.
      logger.info(decodeString(446424420 + (-22694).toChar().code, 446424420 + (-7656).toChar().code, 7232278442318L.toInt()), e)
      // On I/O failure, retry with the reduced notification format.
      val request = LegacyConnectedRequest(uri, LegacyConnectedNotification(transport, connectionClientId))
      // The legacy send calls sendHttpRequest directly, so a 404 here is not mapped to
      // EndpointNotFoundException. Any failure is only logged.
      try {
        sendHttpRequest(request.endpoint.url,
                        request.path,
                        request.method,
                        request.body,
                        request.headers,
                        JsonMapping.mapper()::decode,
                        EmptyResponse::class,
                        request.options)
      } catch (e: Throwable) {
        logger.warn(decodeString(446424420 + (-22693).toChar().code, 446555490 - (-1992).toChar().code, 7232278442318L.toInt()), e)
      }
    }
    catch (e: Throwable) {
      // Non-I/O failures of the first attempt get no retry. They are logged the same way as a
      // failed legacy attempt.
      logger.warn(decodeString(446424420 + (-22693).toChar().code, 446555490 - (-1992).toChar().code, 7232278442318L.toInt()), e)
    }
  }

  /**
   * Mirrors connect, but the notification also carries the connection duration and the disconnect
   * reason, and the legacy form keeps both.
   */
  override fun disconnect(transport: Transport,
                          connectionTimeMs: Long,
                          disconnectReason: String,
                          connectionClientId: String,
                          disconnectedClientMoniker: String?,
                          disconnectedUserSubject: String?) {
    // This check sits outside the try, so only a settings mismatch reaches the caller.
    require(connection is SessionConnectionSettings) {
      decodeString(1301525100 + 3122, -1301525100 - 3464, 51881903391587L.toInt())
    }
    try {
      val request = DisconnectedRequest(uri, DisconnectedNotification(
        connection.sessionId,
        connection.sessionKey,
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId,
        disconnectedClientMoniker?.let(::Identifier),
        disconnectedUserSubject?.let(::Identifier)
      ))
      execute<EmptyResponse>(request)
    } catch (e: IOException) {
      // Info level, since a legacy resend follows.
      logger.info(decodeString(1301525100 + 3121, 1301525100 + 16033, 51881903391587L.toInt()), e)
      // On I/O failure, retry with the reduced notification format.
      val request = LegacyDisconnectedRequest(uri, LegacyDisconnectedNotification(
        transport, connectionTimeMs, disconnectReason, connectionClientId
      ))
      // Called directly rather than through execute, so all errors, 404 included, end in the
      // warning below.
      try {
        sendHttpRequest(request.endpoint.url,
                        request.path,
                        request.method,
                        request.body,
                        request.headers,
                        JsonMapping.mapper()::decode,
                        EmptyResponse::class,
                        request.options)
      } catch (e: Throwable) {
        logger.warn(decodeString(1301525100 + 3120, -1301525100 - -9145, 51881903391587L.toInt()), e)
      }
    }
    catch (e: Throwable) {
      // Failures other than IOException skip the legacy resend.
      logger.warn(decodeString(1301525100 + 3120, -1301525100 - -9145, 51881903391587L.toInt()), e)
    }
  }

  /**
   * Unlike connect and disconnect, errors propagate here; a 404 arrives as
   * EndpointNotFoundException.
   */
  override fun sendRequest(request: SessionRequest): SessionResponse {
    return execute(SendSessionRequest(uri, request))
  }

  override fun sendQuery(request: QueryRequest): QueryResponse {
    return execute(SendQueryRequest(uri, request))
  }

  /**
   * Checks the session id and key with the server. It returns nothing, so success means no
   * exception was thrown.
   */
  override fun authenticate() {
    require(connection is SessionConnectionSettings) {
      decodeString(1389604140 + (-10619).toChar().code, -1389604140 + -(-10831).toChar().code, 128585636200012L.toInt())
    }
    val request = AuthenticateRequest(uri, SessionCredentials(
      connection.sessionId,
      connection.sessionKey
    ))
    execute<EmptyResponse>(request)
  }

  /**
   * Requires token settings rather than session settings, and bypasses execute, so a 404 reaches
   * the caller as the raw ErrorHttpResponseException.
   */
  override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
    if (connection !is TokenConnectionSettings) throw IllegalArgumentException(decodeString(-1324331280 + -(-31426).toChar().code, 1324331280 + 29081, 122661295387721L.toInt()))
    val request: ApiRequest = OneTimeTokenRequest(uri, oneTimeToken)
    // The first element of sendHttpRequest's result holds the decoded body. It is cast to
    // OneTimeTokenResponse because that class was passed as the target type.
    return sendHttpRequest(request.endpoint.url,
                           request.path,
                           request.method,
                           request.body,
                           request.headers,
                           JsonMapping.mapper()::decode,
                           OneTimeTokenResponse::class,
                           request.options
    ).first as OneTimeTokenResponse
  }

  // A 404 answer is reported as EndpointNotFoundException; other HTTP errors pass through.
  private inline fun <reified TResp> execute(request: ApiRequest): TResp {
    // TResp is reified, so TResp::class tells the JSON decoder which type to build, and the cast
    // checks the class of the decoded body.
    try {
      return (sendHttpRequest(request.endpoint.url,
                              request.path,
                              request.method,
                              request.body,
                              request.headers,
                              JsonMapping.mapper()::decode,
                              TResp::class,
                              request.options
      ).first as TResp)
    } catch (e: ErrorHttpResponseException) {
      // Callers can catch EndpointNotFoundException to tell an endpoint the server lacks apart
      // from other HTTP errors. The original exception stays attached as the cause.
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  /**
   * Both arrays are built once, when the class is initialised, and hold 17 slots. Any index
   * decodeString computes must fall inside them.
   */
  companion object {
    // Encrypted string table, decoded lazily by decodeString.
    private val encodedStrings: Array<String?>
    /**
     * Holds decoded strings by the same index as encodedStrings; a slot stays null until
     * decodeString first asks for it.
     */
    private val decodedStrings: Array<String?>

    /**
     * Reads packed text in segments. Each chunk is preceded by a char whose code gives the chunk's
     * length, and the first length comes from chunkLength's initial value. Every char of a chunk
     * is XORed with the segment mask combined with chunkMask of its position mod 7.
     */
    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = '\r'.code
      // Starts at -1 because each pass increments position before reading, which steps past the
      // length char of the previous chunk.
      var position = -1
      var mask = 20
      var lastSegment = false
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor chunkMask(i % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // If data remains, the char at position is the next chunk's length, and the following pass
        // starts just after it.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // After the first segment, the loop runs once more over a second segment with its own mask
        // and first chunk length; lastSegment stops it after that segment.
        if (lastSegment) break
        data = ""
        dataLength = "".length
        chunkLength = '6'.code
        position = -1
        mask = 61
        lastSegment = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    /**
     * Maps id and key to a table slot, then decodes that slot once and caches the result. The
     * result also depends on salt, because salt XOR key seeds the two running keys.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits are kept, so the index is non-negative before it is used on the
      // 17-slot arrays.
      val index = (id xor key xor 0xffffbdf4.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry gives an empty result, which is not cached, so it is looked up again on
        // the next call.
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first encoded char picks a shift from decodeKey. That shift is
        // subtracted from both starting keys.
        val shift = decodeKey(chars[0].code and 0xff)
        val mixed = salt xor key
        // The even-position key starts from the low byte of salt XOR key, minus the shift, wrapped
        // into 0..255. For example, a low byte of 10 and a shift of 30 give -20, which wraps to
        // 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key does the same with the second byte of salt XOR key.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys, and each key changes after every char it
        // decodes. A mistake in one char therefore garbles the rest of that parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // This rotates the key right by 3 within 8 bits, then mixes in the char just decoded.
            // For example, a key of 1 becomes 32 before the XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets repeated lookups for a slot share one String instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Gives the per-position XOR term for the table built in init. Positions are taken mod 7, so
     * the else branch serves only position 6.
     */
    private fun chunkMask(index: Int): Int = when (index) {
      0 -> 125
      1 -> 111
      2 -> 5
      3 -> 67
      4 -> 4
      5 -> 118
      else -> 38
    }

    /**
     * Gives a shift byte for each value 0..255. Callers mask the input with 0xff, so the else
     * branch covers only 255.
     */
    private fun decodeKey(index: Int): Int = when (index) {
      0 -> 159
      1 -> 82
      2 -> 213
      3 -> 134
      4 -> 168
      5 -> 45
      6 -> 127
      7 -> 154
      8 -> 64
      9 -> 153
      10 -> 171
      11 -> 177
      12 -> 238
      13 -> 188
      14 -> 253
      15 -> 151
      16 -> 114
      17 -> 240
      18 -> 94
      19 -> 193
      20 -> 136
      21 -> 158
      22 -> 140
      23 -> 27
      24 -> 208
      25 -> 106
      26 -> 35
      27 -> 248
      28 -> 145
      29 -> 96
      30 -> 227
      31 -> 91
      32 -> 53
      33 -> 12
      34 -> 75
      35 -> 199
      36 -> 146
      37 -> 220
      38 -> 40
      39 -> 210
      40 -> 246
      41 -> 203
      42 -> 2
      43 -> 67
      44 -> 26
      45 -> 185
      46 -> 183
      47 -> 249
      48 -> 56
      49 -> 138
      50 -> 78
      51 -> 122
      52 -> 179
      53 -> 247
      54 -> 95
      55 -> 38
      56 -> 65
      57 -> 191
      58 -> 170
      59 -> 89
      60 -> 58
      61 -> 148
      62 -> 236
      63 -> 237
      64 -> 34
      65 -> 30
      66 -> 149
      67 -> 108
      68 -> 167
      69 -> 137
      70 -> 85
      71 -> 77
      72 -> 251
      73 -> 43
      74 -> 21
      75 -> 166
      76 -> 155
      77 -> 32
      78 -> 111
      79 -> 200
      80 -> 20
      81 -> 201
      82 -> 143
      83 -> 61
      84 -> 10
      85 -> 133
      86 -> 93
      87 -> 165
      88 -> 23
      89 -> 169
      90 -> 174
      91 -> 162
      92 -> 37
      93 -> 186
      94 -> 228
      95 -> 107
      96 -> 126
      97 -> 81
      98 -> 3
      99 -> 120
      100 -> 178
      101 -> 71
      102 -> 15
      103 -> 52
      104 -> 250
      105 -> 217
      106 -> 119
      107 -> 195
      108 -> 103
      109 -> 66
      110 -> 157
      111 -> 244
      112 -> 19
      113 -> 147
      114 -> 112
      115 -> 229
      116 -> 234
      117 -> 44
      118 -> 72
      119 -> 14
      120 -> 76
      121 -> 11
      122 -> 13
      123 -> 97
      124 -> 100
      125 -> 231
      126 -> 194
      127 -> 142
      128 -> 141
      129 -> 101
      130 -> 54
      131 -> 202
      132 -> 172
      133 -> 232
      134 -> 164
      135 -> 9
      136 -> 180
      137 -> 102
      138 -> 184
      139 -> 211
      140 -> 1
      141 -> 87
      142 -> 60
      143 -> 175
      144 -> 241
      145 -> 235
      146 -> 63
      147 -> 46
      148 -> 24
      149 -> 205
      150 -> 84
      151 -> 222
      152 -> 139
      153 -> 80
      154 -> 17
      155 -> 204
      156 -> 18
      157 -> 99
      158 -> 198
      159 -> 79
      160 -> 181
      161 -> 47
      162 -> 57
      163 -> 187
      164 -> 242
      165 -> 243
      166 -> 88
      167 -> 42
      168 -> 118
      169 -> 73
      170 -> 123
      171 -> 132
      172 -> 62
      173 -> 144
      174 -> 29
      175 -> 131
      176 -> 124
      177 -> 70
      178 -> 156
      179 -> 135
      180 -> 36
      181 -> 68
      182 -> 33
      183 -> 255
      184 -> 197
      185 -> 224
      186 -> 0
      187 -> 215
      188 -> 125
      189 -> 55
      190 -> 252
      191 -> 150
      192 -> 254
      193 -> 39
      194 -> 16
      195 -> 129
      196 -> 233
      197 -> 196
      198 -> 31
      199 -> 51
      200 -> 50
      201 -> 48
      202 -> 173
      203 -> 49
      204 -> 223
      205 -> 160
      206 -> 117
      207 -> 161
      208 -> 74
      209 -> 115
      210 -> 163
      211 -> 86
      212 -> 28
      213 -> 207
      214 -> 25
      215 -> 7
      216 -> 104
      217 -> 113
      218 -> 90
      219 -> 116
      220 -> 152
      221 -> 189
      222 -> 226
      223 -> 239
      224 -> 190
      225 -> 22
      226 -> 5
      227 -> 230
      228 -> 218
      229 -> 216
      230 -> 109
      231 -> 41
      232 -> 98
      233 -> 121
      234 -> 130
      235 -> 245
      236 -> 209
      237 -> 182
      238 -> 8
      239 -> 59
      240 -> 69
      241 -> 105
      242 -> 6
      243 -> 92
      244 -> 128
      245 -> 110
      246 -> 192
      247 -> 225
      248 -> 206
      249 -> 83
      250 -> 214
      251 -> 4
      252 -> 219
      253 -> 212
      254 -> 176
      else -> 221
    }
  }
}
