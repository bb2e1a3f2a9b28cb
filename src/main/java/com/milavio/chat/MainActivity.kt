/*
 * Runs the chat screen. Typed text, stickers and timed prompts all go through addMessage, which
 * appends to messages, notifies the adapter, scrolls and rewrites the history file. A reply is
 * fetched by requestReply after a debounce held in sendJob. Once that reply or its failure is
 * handled, scheduleActiveMessage arms activeJob, which later injects a system prompt and asks
 * again. Every setting is re-read from SharedPreferences when used, so a change applies on the
 * next use without recreating the activity.
 */
package com.milavio.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.io.File

import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat screen. Reads the settings stored by SettingsActivity under the same keys and defaults.
 */
class MainActivity : AppCompatActivity(), OnReplyListener, OnMessageMenuListener {
    /**
     * Every change to this list is followed by the matching adapter notify call and by
     * saveHistory.
     */
    private val messages = mutableListOf<Message>()
    private lateinit var prefs: SharedPreferences
    private lateinit var memoryHelper: MemoryHelper
    private lateinit var adapter: MessageAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var tvReplyHint: TextView
    /**
     * Set from the message menu. Its content is copied into the next outgoing message's
     * replyContent, and it is cleared on send.
     */
    private var replyTo: Message? = null
    /**
     * Cancelled and replaced on each user message, so only the last send in a burst leads to a
     * request.
     */
    private var sendJob: Job? = null
    /**
     * At most one timer runs, because scheduleActiveMessage cancels the previous one before
     * launching.
     */
    private var activeJob: Job? = null
    // 用户发言后从初始等待重新开始，之后的主动消息随机间隔
    private var firstActiveWait = true

    /**
     * A cancelled pick delivers null and does nothing. A saved sticker is sent as placeholder text
     * plus the copied file path, keeping any pending reply quote.
     */
    private val pickSticker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val path = saveImageToInternalStorage(this, uri)
            if (path != null) {
                sendUserMessage(Message("user", "[表情包]", imagePath = path, replyContent = replyTo?.content))
            } else {
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Prefs and personas load before history, and history fills messages before the adapter is
     * built and scrolled, so the first layout already shows the saved chat.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(SettingsActivity.PREF_NAME, MODE_PRIVATE)
        memoryHelper = MemoryHelper(this)
        // 从桌面快捷方式直接进入时，人设还没加载
        if (PersonaManager.personaMap.isEmpty()) PersonaManager.loadJsonFromDisk(this)

        // If the file is missing or can't be decoded, decodeFile returns null and the default
        // background stays.
        val bgPath = prefs.getString(SettingsActivity.KEY_BG_PATH, null)
        if (bgPath != null) {
            BitmapFactory.decodeFile(bgPath)?.let { findViewById<ImageView>(R.id.ivBackground).setImageBitmap(it) }
        }

        recyclerView = findViewById(R.id.recyclerView)
        etInput = findViewById(R.id.etInput)
        tvReplyHint = findViewById(R.id.tvReplyHint)
        // History is read only when keeping is on; turning it off starts an empty chat and leaves
        // the file unread.
        if (prefs.getBoolean(SettingsActivity.KEY_KEEP_HISTORY, true)) loadHistory()
        adapter = MessageAdapter(messages, this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        scrollToBottom()

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            val text = etInput.text.toString().trim()
            // Blank or whitespace-only input is ignored, and the field keeps its text.
            if (text.isEmpty()) return@setOnClickListener
            etInput.setText("")
            sendUserMessage(Message("user", text, replyContent = replyTo?.content))
        }
        findViewById<View>(R.id.btnEmoji).setOnClickListener { pickSticker.launch("image/*") }
    }

    override fun onStart() {
        super.onStart()
        // Re-arms the timer on return to the foreground unless one survived onStop because
        // background messages are enabled.
        if (activeJob?.isActive != true) scheduleActiveMessage()
    }

    override fun onStop() {
        super.onStop()
        // 不在前台时，只有开启后台消息才继续等待
        if (!prefs.getBoolean(SettingsActivity.KEY_BG_MSG_ENABLE, false)) activeJob?.cancel()
    }

    /**
     * Each send resets the active wait to the first interval and stops the pending timer;
     * requestReply re-arms it afterwards. Example with a 2000 ms delay: sends at 0 ms and 1000 ms
     * cancel the first job, so one request goes out at 3000 ms carrying both messages.
     */
    private fun sendUserMessage(message: Message) {
        replyTo = null
        tvReplyHint.visibility = View.GONE
        addMessage(message)
        firstActiveWait = true
        activeJob?.cancel()
        // 延时内的新消息会重新计时，最后一起回复
        sendJob?.cancel()
        sendJob = lifecycleScope.launch {
            delay(prefs.getInt(SettingsActivity.KEY_SEND_DELAY_MS, 0).toLong())
            requestReply()
        }
    }

    /**
     * Reads provider, key and model from prefs at call time, posts the built conversation, and
     * appends the reply with its tags applied. Any failure other than cancellation, including a
     * missing reply content, only shows a toast.
     */
    private suspend fun requestReply() {
        val baseUrl = when (prefs.getInt(SettingsActivity.KEY_PROVIDER, 1)) {
            0 -> "https://api.deepseek.com/"
            2 -> prefs.getString(SettingsActivity.KEY_CUSTOM_URL, "")!!.let { if (it.endsWith("/")) it else "$it/" }
            else -> "https://api.siliconflow.cn/v1/"
        }
        val apiKey = prefs.getString(SettingsActivity.KEY_API_KEY, "") ?: ""
        val request = ChatRequest(
            model = prefs.getString(SettingsActivity.KEY_MODEL_NAME, "") ?: "",
            messages = buildRequestMessages(),
            stream = false,
            enable_thinking = if (prefs.getBoolean(SettingsActivity.KEY_ENABLE_THINKING, false)) true else null
        )
        try {
            // The call runs on the IO dispatcher, and the reply is added back on the caller's
            // context.
            val response = withContext(Dispatchers.IO) {
                RetrofitClient.create(baseUrl).chatCompletions("Bearer $apiKey", request)
            }
            val content = response.choices?.firstOrNull()?.message?.content
                ?: throw Exception("返回内容为空")
            addMessage(Message("assistant", applyMemoryTags(content)))
        } catch (e: CancellationException) {
            // 被新消息取代的请求不算失败，由新请求安排下次等待
            throw e
        } catch (e: Exception) {
            // The toast is skipped once the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) {
                Toast.makeText(this, "❌ 发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        // Reached after success or a handled failure, but not after cancellation, which is
        // rethrown above.
        scheduleActiveMessage()
    }

    /**
     * Builds an optional system message from the persona and memory instructions, followed by the
     * last N stored messages, where N is the send-history limit. A quoted reply is put in front of
     * the message text. Example: limit 2 over [一, 二, 三, 四] sends 三 and 四. Only role and content
     * are copied into each outgoing message.
     */
    private fun buildRequestMessages(): List<Message> {
        val result = mutableListOf<Message>()
        val memoryOn = prefs.getBoolean(SettingsActivity.KEY_ENABLE_MEMORY, true)
        val system = StringBuilder()
        PersonaManager.getCurrentPersona()?.let {
            system.append("你是${it.name}。\n描述：${it.description}\n性格：${it.personality}\n场景：${it.scenario}\n")
        }
        if (memoryOn) {
            system.append("想记住重要的事时，在回复中写 {memory:内容}，它会存进记忆库。\n")
            if (prefs.getBoolean(SettingsActivity.KEY_PROVIDE_FULL_MEMORY, false)) {
                system.append("记忆库：\n${memoryHelper.getFormattedMemoriesForAI()}\n想删除某条记忆时，写 {forget:编号}。\n")
            }
        }
        // No system message is sent when there is neither a current persona nor memory.
        if (system.isNotEmpty()) result.add(Message("system", system.toString()))
        // takeLast counts every stored entry, including injected system prompts.
        messages.takeLast(prefs.getInt(SettingsActivity.KEY_SEND_HISTORY_LIMIT, 50)).forEach {
            val content = if (it.replyContent.isNullOrBlank()) it.content else "“${it.replyContent}”\n${it.content}"
            result.add(Message(it.role, content))
        }
        return result
    }

    // 执行并去掉 {memory:...} 和 {forget:编号}
    private fun applyMemoryTags(content: String): String {
        // With memory off, tags stay in the visible text.
        if (!prefs.getBoolean(SettingsActivity.KEY_ENABLE_MEMORY, true)) return content
        // The lazy match with DOT_MATCHES_ALL lets a tag span lines but stop at its first closing
        // brace; "{memory:a}x{memory:b}" yields a and b.
        val memoryTag = Regex("\\{memory:(.*?)\\}", RegexOption.DOT_MATCHES_ALL)
        val forgetTag = Regex("\\{forget:(\\d+)\\}")
        memoryTag.findAll(content).forEach { memoryHelper.addMemory(it.groupValues[1].trim()) }
        // 从大到小删，编号才不会错位
        forgetTag.findAll(content).map { it.groupValues[1].toInt() }.sortedDescending()
            .forEach { memoryHelper.deleteMemory(it) }
        // Tags are stripped only after both passes run; "{memory:x}ok{forget:1}" becomes "ok".
        return content.replace(memoryTag, "").replace(forgetTag, "").trim()
    }

    /**
     * Needs both the life switch and the active-message switch on. The first wait is the interval
     * in minutes; later waits are random between the minimum seconds and the maximum hours,
     * inclusive. With the defaults that is 1 min first, then 10 s to 4 h. If the maximum is below
     * the minimum, maxOf collapses the range to exactly the minimum.
     */
    private fun scheduleActiveMessage() {
        activeJob?.cancel()
        if (!prefs.getBoolean(SettingsActivity.KEY_LIFE_ENABLE, true) ||
            !prefs.getBoolean(SettingsActivity.KEY_ACTIVE_MSG_ENABLE, true)) return
        val wait = if (firstActiveWait) {
            prefs.getInt(SettingsActivity.KEY_ACTIVE_MSG_INTERVAL, 1) * 60_000L
        } else {
            val minMs = prefs.getInt(SettingsActivity.KEY_ACTIVE_MSG_MIN_SEC, 10) * 1000L
            val maxMs = prefs.getInt(SettingsActivity.KEY_ACTIVE_MSG_MAX_HOUR, 4) * 3_600_000L
            Random.nextLong(minMs, maxOf(minMs, maxMs) + 1)
        }
        activeJob = lifecycleScope.launch {
            delay(wait)
            // Set before the request, so the rescheduling that requestReply does next uses the
            // random range.
            firstActiveWait = false
            // Stored like any message, so it is saved and resent in later requests through the
            // history slice.
            addMessage(Message("system", "{system: 用户已经有一阵子没说话了，请你主动找用户聊天}"))
            requestReply()
        }
    }

    private fun addMessage(message: Message) {
        messages.add(message)
        adapter.notifyItemInserted(messages.size - 1)
        scrollToBottom()
        saveHistory()
    }

    private fun scrollToBottom() {
        if (messages.isNotEmpty()) recyclerView.scrollToPosition(messages.size - 1)
    }

    /**
     * Null entries in the saved array are dropped. An unreadable file is logged and the chat
     * starts empty.
     */
    private fun loadHistory() {
        val file = File(filesDir, "chat_history.json")
        if (!file.exists()) return
        try {
            val list: MutableList<Message?>? = Gson().fromJson(file.readText(), ChatListTypeToken().type)
            list?.filterNotNull()?.let { messages.addAll(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the newest history-limit entries are written, while the in-memory list stays whole;
     * with a limit of 2 and four messages, only the last two reach the file.
     */
    private fun saveHistory() {
        if (!prefs.getBoolean(SettingsActivity.KEY_KEEP_HISTORY, true)) return
        val limit = prefs.getInt(SettingsActivity.KEY_HISTORY_LIMIT, 1000)
        File(filesDir, "chat_history.json").writeText(Gson().toJson(messages.takeLast(limit)))
    }

    override fun onReply(message: Message) {
        // Only the target is stored here; the quote is attached when the next message is sent.
        replyTo = message
        tvReplyHint.text = "回复：${message.content}"
        tvReplyHint.visibility = View.VISIBLE
    }

    override fun onMessageMenuClick(view: View, message: Message, position: Int) {
        val popup = PopupMenu(this, view)
        popup.menuInflater.inflate(R.menu.message_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_copy -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("消息", message.content))
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
                }
                R.id.menu_reply -> adapter.triggerReply(position)
                // The position was captured when the menu opened, so it is range-checked before
                // removal.
                R.id.menu_delete -> if (position in messages.indices) {
                    messages.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    saveHistory()
                }
            }
            true
        }
        popup.show()
    }
}
