/*
 * Runs a session end to end: a token client opens it, and a client built from the returned id and
 * key authenticates and reports the given clients connected. Queries are printed before and after
 * the first client leaves, and the one-time token is redeemed twice, the second time expecting a
 * refusal.
 */
import com.intellij.cwm.client.SessionClient
import com.intellij.cwm.client.SessionConnectionSettings
import com.intellij.cwm.client.TokenConnectionSettings
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.Transport

// Arguments: the server URL, a session name, then one or more client ids.
fun main(args: Array<String>) {
  // Fewer than two arguments make this destructuring throw; with exactly two, clients is empty and
  // clients.first() on the disconnect line throws NoSuchElementException.
  val (url, name) = args
  val clients = args.drop(2)
  val client = SessionClient.create(TokenConnectionSettings(url))
  val opened = client.sendRequest(SessionRequest(name))
  val session = SessionClient.create(SessionConnectionSettings(url, opened.sessionId, opened.sessionKey))
  session.authenticate()
  clients.forEach { session.connect(Transport.DIRECT, it, null, null) }
  println(session.sendQuery(QueryRequest(opened.sessionId)))
  session.disconnect(Transport.DIRECT, 60_000, "left the session", clients.first(), null, null)
  println(session.sendQuery(QueryRequest(opened.sessionId)))
  println("The one-time token gives session " + client.exchangeOneTimeToken(opened.oneTimeToken).sessionId)
  try {
    client.exchangeOneTimeToken(opened.oneTimeToken)
  } catch (e: ErrorHttpResponseException) {
    println("The same token again is refused: $e")
  }
}
