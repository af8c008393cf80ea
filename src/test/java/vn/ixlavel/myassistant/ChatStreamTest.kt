/*
 * Drives ChatManager.postStreamRequest against a StandinServer route that answers with a fixed
 * status, content type and body, and records what the callbacks received. Each test starts a fresh
 * server in setUp and stops it in tearDown. post registers the route, sends the request and blocks
 * on a latch that either the completion or the error callback releases. The tests pin the SSE
 * rules (deltas, accumulated text, meta, [DONE]) and how HTTP statuses and JSON error bodies
 * become error strings.
 */
package vn.ixlavel.myassistant

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandinServer

/** Issue 11: how ChatManager reads the relay's Server-Sent Events and maps its HTTP errors. */
@RunWith(RobolectricTestRunner::class)
class ChatStreamTest {
    private lateinit var server: StandinServer

    @Before
    fun setUp() {
        server = StandinServer.start()
    }

    @After
    fun tearDown() = server.stop()

    /** What one request ended with: the chunks seen, then the completion or the error. */
    private class Outcome {
        // The chunk listener may run off the test thread, so the list is a concurrent one.
        val chunks = CopyOnWriteArrayList<String>()
        // Holds the final text, the online-search flag and the remaining balance; it stays null
        // when completion never runs.
        var completed: Triple<String, Boolean, Int?>? = null
        var error: String? = null
        val done = CountDownLatch(1)
    }

    /** Posts a chat request to a route answering [status] with [body]. */
    private fun post(status: Int, body: String, contentType: String = "text/event-stream"): Outcome {
        server.route("/scripted", StandinServer.fixed(status, contentType, body))
        val outcome = Outcome()
        ChatManager.postStreamRequest(
            server.baseUrl() + "/scripted", "xin chào", ApplicationProvider.getApplicationContext(),
            JSONObject().put("prompt", "xin chào"), "id-token", ChatManager(),
            StreamChunkListener { outcome.chunks.add(it) },
            { text, online, balance -> outcome.completed = Triple(text, online, balance); outcome.done.countDown() },
            { outcome.error = it; outcome.done.countDown() },
        )
        // Fails the test if neither callback fires within 20 seconds.
        assertTrue(outcome.done.await(20, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun deltasAppend_accumulatedReplaces_metaIsKept_doneEndsTheStream() {
        // Trace of this body: the event line and the comment line are skipped. "Xin" and then "
        // chào" append to give "Xin chào". The meta-only line emits no chunk but sets
        // searchedOnline. "accumulated" replaces the text with "Chào bạn" and its "text" field is
        // dropped. "!" appends and its meta sets the balance to 7. [DONE] stops reading, so the
        // last line is never seen.
        val outcome = post(200, """
            event: message
            : a comment
            data: {"text":"Xin"}

            data: {"text":" chào"}
            data: {"meta":{"searchedOnline":true}}
            data: {"accumulated":"Chào bạn","text":"ignored"}
            data: {"text":"!","meta":{"remainingBalance":7,"searchedOnline":true}}
            data: [DONE]
            data: {"text":" after the end"}
        """.trimIndent())
        assertEquals(listOf("Xin", "Xin chào", "Chào bạn", "Chào bạn!"), outcome.chunks)
        assertEquals(Triple("Chào bạn!", true, 7), outcome.completed)
        assertNull(outcome.error)
    }

    @Test
    fun endOfStreamWithoutDone_completesWithoutABalance() {
        // With no [DONE], the end of the body completes with the gathered text, searchedOnline
        // false and a null balance.
        assertEquals(Triple("Xin chào", false, null), post(200, "data: {\"text\":\"Xin chào\"}\n").completed)
    }

    @Test
    fun errorEventAndBadJson_reportAnErrorAndNeverComplete() {
        // An error event reports its code upper-cased with dashes turned into underscores. Chunks
        // already sent are kept, and completion never runs even though [DONE] follows.
        val quota = post(200, "data: {\"text\":\"Xin\"}\ndata: {\"error\":\"resource-exhausted\",\"message\":\"hết lượt\"}\ndata: [DONE]\n")
        assertEquals("RESOURCE_EXHAUSTED", quota.error)
        assertEquals(listOf("Xin"), quota.chunks)
        assertNull(quota.completed)

        // A data line that is not JSON produces a non-blank error instead of a completion.
        val broken = post(200, "data: {\"text\":\"Xin\"}\ndata: not json\n")
        assertTrue(broken.error!!.isNotBlank())
        assertNull(broken.completed)
    }

    @Test
    fun httpErrors_jsonBodyFirst_thenTheStatus() {
        // Bodies that are not JSON fall back to the status: 401 gives UNAUTHENTICATED, 429 gives
        // RESOURCE_EXHAUSTED, and anything else gives "HTTP 503" style text.
        assertEquals("UNAUTHENTICATED", post(401, "").error)
        assertEquals("RESOURCE_EXHAUSTED", post(429, "busy", "text/plain").error)
        assertEquals("HTTP 503", post(503, "<html>down</html>", "text/html").error)
        // A JSON body wins over the status. Known codes map to constants (app-check becomes
        // APP_CHECK_FAILED) even when a message is present. Otherwise the message is shown if
        // given, else the raw code, and an empty object gives the generic text.
        assertEquals("UNAUTHENTICATED", post(403, """{"error":"unauthenticated"}""", "application/json").error)
        assertEquals("APP_CHECK_FAILED", post(403, """{"error":"app-check","message":"x"}""", "application/json").error)
        assertEquals("Máy chủ đang bận", post(500, """{"error":"internal","message":"Máy chủ đang bận"}""", "application/json").error)
        assertEquals("internal", post(500, """{"error":"internal"}""", "application/json").error)
        assertEquals("Lỗi không xác định", post(429, "{}", "application/json").error)
    }

    @Test
    fun blankQuestion_isRefusedWithoutARequest() {
        var error: String? = null
        ChatManager().sendPrompt(ApplicationProvider.getApplicationContext(), "   ", emptyList<Any>(), null, { _, _, _ -> }, { error = it })
        assertEquals("Câu hỏi trống", error)
        assertNull(server.chat.lastRequest)
    }
}
