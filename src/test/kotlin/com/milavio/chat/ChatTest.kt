/*
 * Drives MainActivity under Robolectric against a MockWebServer. Before each test the server
 * starts, the custom-provider setting points at its /v1 path with a fixed key and model, and
 * active messages are off unless a test turns them on. Replies must be enqueued before the send
 * that triggers them, because the server answers requests in queue order. Helpers type and click,
 * wait for a row count, read the next recorded request body, and read or write historyFile.
 */
package com.milavio.chat

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class ChatTest : ScreenTest() {
    private val server = MockWebServer()

    @Before
    fun useServer() {
        server.start()
        // Provider index 2 selects the custom-URL branch. The URL has no trailing slash, so
        // requestReply's added slash is exercised.
        prefs.edit().putInt("provider_index", 2).putString("custom_url", server.url("/v1").toString())
            .putString("api_key", "k").putString("model_name", "m").putBoolean("key_active_msg_enable", false).apply()
    }

    @After
    fun stop() = server.shutdown()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Enqueues a body with a single choice, the shape ChatResponse reads.
     */
    private fun reply(text: String) = server.enqueue(MockResponse().setBody(Gson().toJson(
        mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to text)))))))

    private fun MainActivity.send(text: String) {
        findViewById<EditText>(R.id.etInput).setText(text)
        findViewById<Button>(R.id.btnSend).performClick()
        idle()
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun MainActivity.rows() = list().adapter!!.itemCount

    private fun MainActivity.row(position: Int) = list().findViewHolderForAdapterPosition(position) as MessageAdapter.ViewHolder

    /**
     * Long-presses the row, then runs the chosen item through the listener stored on the latest
     * popup's shadow.
     */
    private fun MainActivity.menu(position: Int, item: Int) {
        row(position).cardView.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    private fun MainActivity.awaitRows(count: Int) = idleUntil("$count rows") { rows() == count }

    /** The messages of the next request, as role: content lines. */
    private fun sent(): List<String> = request().getAsJsonArray("messages").map {
        val m = it.asJsonObject
        "${m["role"].asString}: ${m["content"].asString}"
    }

    /**
     * Waits up to five seconds for the next recorded request; !! fails the test if none arrived.
     */
    private fun request(): JsonObject =
        JsonParser.parseString(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).asJsonObject

    private fun history(vararg messages: Message) = historyFile.writeText(Gson().toJson(messages))

    private fun stored(): List<Message> = Gson().fromJson(historyFile.readText(), ChatListTypeToken().type)

    @Test
    fun sendShowsReplyFromChosenProvider() {
        PersonaManager.loadFromJson(personaJson("sister-high"))
        val chat = open()
        chat.send("  ")
        reply("你好呀")
        chat.send("在吗")
        chat.awaitRows(2)
        assertEquals("你好呀", chat.row(1).textView.text.toString())
        val request = server.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer k", request.getHeader("Authorization"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("m", body["model"].asString)
        // With thinking off, the field is absent rather than false.
        assertFalse(body.has("enable_thinking"))
        val system = body.getAsJsonArray("messages")[0].asJsonObject
        assertEquals("system", system["role"].asString)
        listOf("名sister-high", "描述sister-high", "性格", "场景").forEach { assertTrue(system["content"].asString.contains(it)) }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun requestCarriesHistorySliceAndThinkingAndFailureKeepsMessage() {
        prefs.edit().putBoolean("enable_thinking", true).putInt("send_history_limit", 2).putBoolean("enable_memory", false).apply()
        history(Message("user", "一"), Message("assistant", "二"), Message("user", "三"))
        val chat = open()
        server.enqueue(MockResponse().setResponseCode(500))
        chat.send("四")
        idleUntil("failure toast") { toast()?.startsWith("❌") == true }
        val body = request()
        assertTrue(body["enable_thinking"].asBoolean)
        assertEquals(listOf("三", "四"), body.getAsJsonArray("messages").map { it.asJsonObject["content"].asString })
        assertEquals(4, chat.rows())
        assertEquals("四", stored().last().content)
    }

    @Test
    fun sendDelayAnswersAllMessagesOnce() {
        prefs.edit().putInt("key_send_delay_ms", 2000).putBoolean("enable_memory", false).apply()
        val chat = open()
        reply("一起回复")
        chat.send("a")
        idleFor(1000)
        chat.send("b")
        idleFor(1500)
        assertEquals(0, server.requestCount)
        idleFor(600)
        chat.awaitRows(3)
        assertEquals(listOf("user: a", "user: b"), sent())
        assertEquals(1, server.requestCount)

        // The first queued response never answers, so the request for "c" hangs. Sending "d"
        // cancels it, and the new request takes the second queued reply. That makes three earlier
        // rows, plus c, d and the reply, for six, and no failure toast because cancellation is
        // rethrown.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        reply("都回答")
        chat.send("c")
        idleFor(2000)
        idleUntil("request out") { server.requestCount == 2 }
        chat.send("d")
        idleFor(2000)
        chat.awaitRows(6)
        assertNull(toast())
    }

    @Test
    fun historyIsLoadedAndTrimmedOrLeftAlone() {
        prefs.edit().putInt("history_limit", 2).apply()
        history(Message("user", "旧"), Message("assistant", "旧回复"))
        val chat = open()
        assertEquals(2, chat.rows())
        reply("新回复")
        chat.send("新")
        chat.awaitRows(4)
        assertEquals(listOf("新", "新回复"), stored().map { it.content })
        assertTrue(stored().last().timestamp > 0)

        prefs.edit().putBoolean("keep_history", false).apply()
        val before = historyFile.readText()
        val other = open()
        assertEquals(0, other.rows())
        reply("x")
        other.send("y")
        other.awaitRows(2)
        assertEquals(before, historyFile.readText())
    }

    @Test
    fun memoryTagsAreAppliedAndHidden() {
        prefs.edit().putBoolean("provide_full_memory", true).apply()
        val memory = MemoryHelper(app)
        memory.addMemory("旧的记忆")
        val chat = open()
        reply("{memory:喜欢猫}好的呀{forget:1}")
        chat.send("记住我喜欢猫")
        chat.awaitRows(2)
        assertEquals("好的呀", chat.row(1).textView.text.toString())
        assertEquals(1, memory.getAllMemories().size)
        assertTrue(memory.getAllMemories()[0].endsWith(" 喜欢猫"))
        val system = sent()[0]
        listOf("{memory:", "1. ", "旧的记忆", "{forget:").forEach { assertTrue(it, system.contains(it)) }
        assertEquals("好的呀", stored().last().content)
    }

    @Test
    fun memoryOffSendsNoMemoryPartAndKeepsTags() {
        prefs.edit().putBoolean("enable_memory", false).apply()
        val chat = open()
        reply("{memory:x}嗯")
        chat.send("hi")
        chat.awaitRows(2)
        assertEquals("{memory:x}嗯", chat.row(1).textView.text.toString())
        assertEquals(listOf("user: hi"), sent())
        assertTrue(MemoryHelper(app).getAllMemories().isEmpty())
    }

    @Test
    fun longPressCopiesRepliesAndDeletes() {
        prefs.edit().putBoolean("enable_memory", false).apply()
        history(Message("user", "第一句"), Message("assistant", "第二句"))
        val chat = open()
        chat.menu(1, R.id.menu_copy)
        assertEquals("第二句", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        chat.menu(1, R.id.menu_reply)
        val hint = chat.findViewById<TextView>(R.id.tvReplyHint)
        assertEquals(View.VISIBLE, hint.visibility)
        assertTrue(hint.text.contains("第二句"))
        reply("好")
        chat.send("嗯")
        chat.awaitRows(4)
        assertEquals(View.GONE, hint.visibility)
        assertEquals("user: “第二句”\n嗯", sent().last())
        assertEquals("第二句", stored()[2].replyContent)
        chat.menu(0, R.id.menu_delete)
        assertEquals(3, chat.rows())
        assertEquals(listOf("第二句", "嗯", "好"), stored().map { it.content })
    }

    @Test
    fun stickerIsCopiedShownAndSentAsText() {
        prefs.edit().putBoolean("enable_memory", false).apply()
        history(Message("assistant", "看"))
        val chat = open()
        chat.menu(0, R.id.menu_reply)
        reply("可爱")
        chat.findViewById<View>(R.id.btnEmoji).performClick()
        answer(chat, Intent().setData(png()))
        chat.awaitRows(3)
        assertEquals(View.VISIBLE, chat.row(1).ivSticker.visibility)
        assertEquals(View.GONE, chat.row(1).textView.visibility)
        assertEquals(app.filesDir, File(stored()[1].imagePath!!).parentFile)
        assertEquals(listOf("assistant: 看", "user: “看”\n[表情包]"), sent())
    }

    @Test
    fun backgroundImageFillsTheChat() {
        assertNull(open().findViewById<ImageView>(R.id.ivBackground).drawable)
        val image = File(app.filesDir, "bg.png").apply { writeBytes(File(png().path!!).readBytes()) }
        prefs.edit().putString("background_path", image.path).apply()
        assertNotNull(open().findViewById<ImageView>(R.id.ivBackground).drawable)
    }

    @Test
    fun activeMessagesWaitThenSpeakFirst() {
        prefs.edit().putBoolean("key_active_msg_enable", true).putBoolean("enable_memory", false)
            .putInt("key_active_msg_interval", 1).putInt("key_active_msg_max_hour", 1).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val chat = controller.get()
        server.enqueue(MockResponse().setResponseCode(401))
        chat.send("你听得到吗")
        idleUntil("failure toast") { toast()?.startsWith("❌") == true }
        reply("想你了")
        idleFor(59_000)
        assertEquals(1, server.requestCount)
        idleFor(2_000)
        chat.awaitRows(3)
        server.takeRequest()
        assertTrue(sent().last().startsWith("system: {system:"))
        assertEquals(View.GONE, chat.row(1).itemView.visibility)
        assertEquals("想你了", chat.row(2).textView.text.toString())

        reply("还在吗")
        for (step in 0..720) if (chat.rows() < 4) idleFor(5_000)
        chat.awaitRows(5)
        assertEquals(3, server.requestCount)

        // pause().stop() triggers onStop, which cancels the timer because background messages
        // default to off.
        controller.pause().stop()
        idleFor(3 * 3_600_000)
        assertEquals(3, server.requestCount)
    }
}
