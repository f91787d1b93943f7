// A stand-in for the session server, which can't be had here: it keeps sessions in memory and serves the paths the library's requests use.
import com.jetbrains.codeWithMe.model.ConnectedNotification
import com.jetbrains.codeWithMe.model.DisconnectedNotification
import com.jetbrains.codeWithMe.model.JsonMapping
import com.jetbrains.codeWithMe.model.LegacyConnectedNotification
import com.jetbrains.codeWithMe.model.LegacyDisconnectedNotification
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionCredentials
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.SessionResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SessionServer(port: Int) {
  private class Session(val name: String, val key: String, val clients: MutableSet<String> = ConcurrentHashMap.newKeySet())

  private class Refusal(val status: Int, message: String) : Exception(message)

  private val sessions = ConcurrentHashMap<String, Session>()
  private val tokens = ConcurrentHashMap<String, String>()
  val legacyClients: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val port: Int get() = server.address.port

  init {
    server.createContext("/") { handle(it) }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val body = exchange.requestBody.readBytes().decodeToString()
    val (status, answer) = try {
      200 to JsonMapping.mapper().encode(answer(exchange.requestURI.path.removePrefix("/"), body))
    } catch (e: Refusal) {
      e.status to e.message!!
    }
    val bytes = answer.toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private inline fun <reified T : Any> read(body: String) = JsonMapping.mapper().decode(body, T::class) as T

  private fun session(id: String) = sessions[id] ?: throw Refusal(404, "unknown session")

  private fun session(id: String, key: String) = session(id).also { if (it.key != key) throw Refusal(403, "wrong session key") }

  private fun answer(path: String, body: String): Any {
    when (path) {
      "session" -> {
        val response = SessionResponse(newId(), newId(), newId())
        sessions[response.sessionId] = Session(read<SessionRequest>(body).name, response.sessionKey)
        tokens[response.oneTimeToken] = response.sessionId
        return response
      }
      "session/authenticate" -> read<SessionCredentials>(body).let { session(it.sessionId, it.sessionKey) }
      "session/connected" -> read<ConnectedNotification>(body).let {
        session(it.sessionId, it.sessionKey).clients += it.connectionClientId
      }
      "session/disconnected" -> read<DisconnectedNotification>(body).let {
        session(it.sessionId, it.sessionKey).clients -= it.connectionClientId
      }
      "connected" -> legacyClients += read<LegacyConnectedNotification>(body).connectionClientId
      "disconnected" -> legacyClients -= read<LegacyDisconnectedNotification>(body).connectionClientId
      "query" -> return session(read<QueryRequest>(body).sessionId).let { QueryResponse(it.name, it.clients.sorted()) }
      "token" -> {
        val token = read<Map<*, *>>(body)["oneTimeToken"]
        return OneTimeTokenResponse(tokens.remove(token) ?: throw Refusal(404, "unknown or used token"))
      }
      else -> throw Refusal(404, "no such path")
    }
    return emptyMap<String, String>()
  }

  private fun newId() = UUID.randomUUID().toString()
}

fun main(args: Array<String>) {
  val server = SessionServer(args.firstOrNull()?.toInt() ?: 8080)
  println("Session server stand-in on http://127.0.0.1:${server.port}/")
}
