/*
 * Tests the session client against an in-memory server started on a free port for each test. It
 * covers opening, authenticating and querying sessions, reporting clients in the current and
 * legacy formats, and one-time tokens. It also checks which error each kind of failure gives.
 */
import com.intellij.cwm.client.EndpointNotFoundException
import com.intellij.cwm.client.SessionClient
import com.intellij.cwm.client.SessionConnectionSettings
import com.intellij.cwm.client.TokenConnectionSettings
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.QueryRequest
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.Transport
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SessionClientTest {
  /**
   * Port 0 lets the system pick a free port, which is read back through server.port.
   */
  private val server = SessionServer(0)
  private val url = "http://127.0.0.1:${server.port}/"
  private val tokenClient = SessionClient.create(TokenConnectionSettings(url))
  /**
   * These initializers run for each test instance, so every test opens its own session named demo.
   */
  private val opened = tokenClient.sendRequest(SessionRequest("demo"))
  private val session = sessionClient(opened.sessionId, opened.sessionKey)

  private fun sessionClient(id: String, key: String) = SessionClient.create(SessionConnectionSettings(url, id, key))

  private fun clients() = session.sendQuery(QueryRequest(opened.sessionId)).connectedClients

  @AfterTest
  fun stop() = server.stop()

  @Test
  fun `opening a session gives its credentials and token`() {
    assertTrue(listOf(opened.sessionId, opened.sessionKey, opened.oneTimeToken).all { it.isNotBlank() })
    assertEquals("demo", tokenClient.sendQuery(QueryRequest(opened.sessionId)).name)
  }

  @Test
  fun `a query shows the clients connected`() {
    session.connect(Transport.DIRECT, "bob", null, null)
    session.connect(Transport.RELAY, "alice", "moniker", "subject")
    // The server returns names sorted, so alice comes before bob whatever the connect order;
    // transport, moniker and subject don't change the result.
    assertEquals(QueryResponse("demo", listOf("alice", "bob")), session.sendQuery(QueryRequest(opened.sessionId)))
  }

  @Test
  fun `authenticate accepts the session's credentials`() = session.authenticate()

  @Test
  fun `connect reports a client in the current format`() {
    session.connect(Transport.DIRECT, "alice", null, null)
    assertEquals(listOf("alice"), clients())
    // An empty legacy set shows that no fallback to the root paths happened.
    assertEquals(emptySet(), server.legacyClients)
  }

  @Test
  fun `disconnect reports a client gone in the current format`() {
    session.connect(Transport.DIRECT, "alice", null, null)
    session.disconnect(Transport.DIRECT, 1000, "left", "alice", null, null)
    assertEquals(emptyList(), clients())
    assertEquals(emptySet(), server.legacyClients)
  }

  @Test
  fun `a one-time token gives its session once`() {
    assertEquals(opened.sessionId, tokenClient.exchangeOneTimeToken(opened.oneTimeToken).sessionId)
    // The server removes a token on its first use, so the second attempt gets 404.
    val again = assertFailsWith<ErrorHttpResponseException> { tokenClient.exchangeOneTimeToken(opened.oneTimeToken) }
    assertEquals(404, again.responseCode)
  }

  @Test
  fun `connect and disconnect fall back to the legacy format on 404`() {
    // This id is unknown to the server, so the current paths answer 404. The client is expected to
    // retry on the legacy paths, which record carol.
    val unknown = sessionClient("unknown", "key")
    unknown.connect(Transport.DIRECT, "carol", null, null)
    assertEquals(setOf("carol"), server.legacyClients)
    unknown.disconnect(Transport.DIRECT, 1000, "left", "carol", null, null)
    assertEquals(emptySet(), server.legacyClients)
  }

  @Test
  fun `connect and disconnect handle a failed legacy retry`() {
    // With the server stopped, every request fails to connect; the test passes only if connect and
    // disconnect let no exception out.
    server.stop()
    session.connect(Transport.DIRECT, "alice", null, null)
    session.disconnect(Transport.DIRECT, 1000, "left", "alice", null, null)
  }

  @Test
  fun `connect with a wrong key is not retried`() {
    // A wrong key gives 403, not 404, so neither the session nor the legacy set may gain alice.
    sessionClient(opened.sessionId, "wrong").connect(Transport.DIRECT, "alice", null, null)
    assertEquals(emptyList(), clients())
    assertEquals(emptySet(), server.legacyClients)
  }

  @Test
  fun `authenticate and query refuse unknown sessions and wrong keys`() {
    // A 404 is expected to surface as EndpointNotFoundException, while a 403 stays an
    // ErrorHttpResponseException with its code.
    assertFailsWith<EndpointNotFoundException> { sessionClient("unknown", "key").authenticate() }
    assertFailsWith<EndpointNotFoundException> { session.sendQuery(QueryRequest("unknown")) }
    val wrongKey = assertFailsWith<ErrorHttpResponseException> { sessionClient(opened.sessionId, "wrong").authenticate() }
    assertEquals(403, wrongKey.responseCode)
  }

  @Test
  fun `calls require their kind of settings`() {
    assertFailsWith<IllegalArgumentException> { tokenClient.connect(Transport.DIRECT, "alice", null, null) }
    assertFailsWith<IllegalArgumentException> { tokenClient.disconnect(Transport.DIRECT, 1000, "left", "alice", null, null) }
    assertFailsWith<IllegalArgumentException> { tokenClient.authenticate() }
    assertFailsWith<IllegalArgumentException> { session.exchangeOneTimeToken(opened.oneTimeToken) }
  }
}
