/*
 * Exercises the settings screen end to end against a MockWebServer and the shared preferences. A
 * fresh server starts before each test and a new SettingsActivity is built. reopen() rebuilds the
 * activity whenever a test needs to prove that a value survived a restart. Fields are typed and
 * buttons clicked through small helpers, and each click idles the main looper. HTTP and file work
 * finishes on other threads, so those results are awaited with idleUntil or awaitToast. System
 * screens and pickers are answered with answer(), and dialog widgets are found by walking the
 * latest dialog's view tree.
 */
package com.milavio.chat

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

class SettingsTest : ScreenTest() {
    /**
     * The server's port changes from run to run, so useServer reads its URL at call time instead
     * of storing it in preferences.
     */
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<SettingsActivity>
    private lateinit var activity: SettingsActivity

    @Before
    fun open() {
        server.start()
        reopen()
    }

    @After
    fun stop() = server.shutdown()

    private fun reopen() {
        // setup() drives the activity through create, start and resume, so every reopen reloads
        // the saved preferences into its views.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        activity = controller.get()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Selects the custom provider and points it at the mock server's /v1 base path.
     */
    private fun useServer(key: String = "k", model: String = "m") {
        click(R.id.rbCustom)
        type(R.id.etCustomUrl, server.url("/v1").toString())
        type(R.id.etApiKey, key)
        type(R.id.etModel, model)
    }

    /**
     * Searches the dialog's view tree depth first and collects every view of the given type, so
     * dialogs built in code need no ids.
     */
    private fun <T : View> views(type: Class<T>, root: View = dialog().window!!.decorView): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: emptyList()

    private fun checked(id: Int) = activity.findViewById<Switch>(id).isChecked

    @Test
    fun providerKeyAndModelAreKeptBySaveOnly() {
        click(R.id.rbDeepSeek)
        type(R.id.etApiKey, "k1")
        click(R.id.btnCancel)
        // Cancel leaves the preferences untouched, even for a key that was already typed in.
        assertFalse(prefs.contains(SettingsActivity.KEY_API_KEY))

        reopen()
        click(R.id.rbCustom)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etCustomUrl).visibility)
        type(R.id.etCustomUrl, " http://h/v1 ")
        type(R.id.etApiKey, "k2")
        type(R.id.etModel, "m2")
        click(R.id.btnSave)
        assertTrue(activity.isFinishing)
        // The custom provider is stored as index 2.
        assertEquals(2, prefs.getInt(SettingsActivity.KEY_PROVIDER, -1))
        assertEquals(listOf("http://h/v1", "k2", "m2"), listOf("custom_url", "api_key", "model_name").map { prefs.getString(it, "") })
        reopen()
        assertEquals("m2", activity.findViewById<EditText>(R.id.etModel).text.toString())
    }

    @Test
    fun modelListFillsTheModelField() {
        // An empty key stops the request before it is sent, so no response needs to be queued.
        useServer(key = "")
        click(R.id.btnGetModels)
        assertEquals("请先填写 API URL 和 Key", toast())

        type(R.id.etApiKey, "k")
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"m-a","object":"model","owned_by":"x"},{"id":"m-b","object":"model","owned_by":"x"}]}"""))
        click(R.id.btnGetModels)
        // The model list arrives on a background thread, so the test waits until the dialog shows
        // both ids before picking index 1.
        idleUntil("model list") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).items?.size } == 2 }
        shadowOf(dialog() as AlertDialog).clickOnItem(1)
        assertEquals("m-b", activity.findViewById<EditText>(R.id.etModel).text.toString())
        val request = server.takeRequest()
        // The base URL /v1 plus "models" gives the request path, and the key travels as a Bearer
        // token.
        assertEquals("GET /v1/models", "${request.method} ${request.path}")
        assertEquals("Bearer k", request.getHeader("Authorization"))

        server.enqueue(MockResponse().setBody("""{"data":[]}"""))
        click(R.id.btnGetModels)
        // An empty data array is reported as a failure, not shown as an empty list.
        awaitToast("❌ 获取失败: No models found in response")
    }

    @Test
    fun testSendsOneChatRequest() {
        // An empty model name is refused before any request is sent.
        useServer(model = "")
        click(R.id.btnTest)
        assertEquals("请填写或选择模型名称", toast())

        type(R.id.etModel, "m")
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":"1"}}]}"""))
        click(R.id.btnTest)
        awaitToast("✅ 连接成功！")
        val request = server.takeRequest()
        assertEquals("POST /v1/chat/completions", "${request.method} ${request.path}")
        assertTrue(request.body.readUtf8().contains("\"model\":\"m\""))

        server.enqueue(MockResponse().setResponseCode(401))
        click(R.id.btnTest)
        idleUntil("failure toast") { toast()!!.startsWith("❌ 失败") }
        // After a 401 the test button is enabled again, so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.btnTest).isEnabled)
    }

    @Test
    fun switchesAreSavedAndLifeGatesItsChildren() {
        // The defaults are thinking off, memory on, keep history on and full memory off.
        assertEquals(listOf(false, true, true, false), listOf(R.id.switchDeepThinking, R.id.switch记忆库, R.id.switch保留记录, R.id.switch提供完整记忆库).map(::checked))
        // Each row click toggles its switch, and turning the life row off disables the interval
        // row and the background-message switch.
        listOf(R.id.layoutDeepThinking, R.id.layout记忆库, R.id.layout保留记录, R.id.layout提供完整记忆库, R.id.layout主动消息, R.id.layout生命).forEach(::click)
        assertFalse(activity.findViewById<View>(R.id.layout主动消息间隔).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.switch后台消息).isEnabled)
        click(R.id.btnSave)
        val keys = listOf("enable_thinking", "enable_memory", "keep_history", "provide_full_memory", "key_active_msg_enable", "key_life_enable")
        // Each default is the opposite of the expected value, so a key that was never saved makes
        // the assertion fail.
        assertEquals(listOf(true, false, false, true, false, false), keys.map { prefs.getBoolean(it, !it.startsWith("enable_t")) })
        reopen()
        assertFalse(activity.findViewById<View>(R.id.layout主动消息).isEnabled)
    }

    @Test
    fun seekDialogsStoreTheirValues() {
        fun set(row: Int, vararg values: Int) {
            click(row)
            views(SeekBar::class.java).zip(values.toList()).forEach { (bar, v) -> bar.progress = v }
            press(BUTTON_POSITIVE)
        }
        click(R.id.layout加载范围)
        // A progress of 600 on the load-range bar shows a warning text in the dialog.
        views(SeekBar::class.java).single().progress = 600
        assertTrue(views(TextView::class.java).any { it.text.contains("你不要模型的命了吗！！") })
        press(BUTTON_POSITIVE)
        set(R.id.layout保留范围, 200)
        set(R.id.layout主动消息间隔, 5, 30, 0)
        set(R.id.layout发送延时, 3)
        val keys = listOf("send_history_limit", "history_limit", "key_active_msg_interval", "key_active_msg_min_sec", "key_active_msg_max_hour", "key_send_delay_ms")
        // The test expects progress 0 on the third interval bar to be stored as 1, and progress 3
        // for the send delay to be stored as 3000 milliseconds.
        assertEquals(listOf(600, 200, 5, 30, 1, 3000), keys.map { prefs.getInt(it, -1) })
    }

    @Test
    fun darkModeIsAppliedAtOnce() {
        click(R.id.layout深色模式)
        shadowOf(dialog() as AlertDialog).clickOnItem(1)
        assertEquals(1, prefs.getInt("key_dark_mode", -1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun backgroundImageIsCopiedInside() {
        click(R.id.layoutChangeBackground)
        val picked = png()
        answer(activity, Intent().setData(picked))
        assertEquals("背景已更换", toast())
        // The picked image is copied into filesDir, and its path is stored in preferences rather
        // than the picker's Uri.
        val stored = File(prefs.getString("background_path", null)!!)
        assertEquals(app.filesDir, stored.parentFile)
        assertTrue(File(picked.path!!).readBytes().contentEquals(stored.readBytes()))
    }

    @Test
    fun chatHistoryExportImportAndClear() {
        val out = Uri.fromFile(File(app.cacheDir, "out.json"))
        click(R.id.layoutExportChat)
        answer(activity, Intent().setData(out))
        awaitToast("没有聊天记录可导出")
        historyFile.writeText("""[{"role":"user","content":"hi","timestamp":1}]""")
        click(R.id.layoutExportChat)
        answer(activity, Intent().setData(out))
        awaitToast("✅ 聊天记录已导出")
        // The export writes the history file byte for byte.
        assertEquals(historyFile.readText(), File(out.path!!).readText())

        // mapOf keeps insertion order, so the bad-shape and empty cases run before the valid one.
        // The valid one is last and leaves the history equal to its text, even without timestamps.
        mapOf("""{"a":1}""" to "❌ 文件格式错误，不是有效的聊天记录", "" to "❌ 文件为空",
            """[{"role":"assistant","content":"yo"}]""" to "✅ 聊天记录已导入").forEach { (text, expected) ->
            click(R.id.layoutImportChat)
            answer(activity, Intent().setData(file("in.json", text)))
            awaitToast(expected)
        }
        assertEquals("""[{"role":"assistant","content":"yo"}]""", historyFile.readText())

        // The first clear deletes the history and the second finds nothing to delete.
        repeat(2) {
            click(R.id.layoutClearChat)
            press(BUTTON_POSITIVE)
            awaitToast(if (it == 0) "✅ 聊天记录已清空" else "没有聊天记录可清除")
        }
        assertFalse(historyFile.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real Bitmap: a 512x512 image comes back as the same instance
    fun customIconPinsShortcutToChat() {
        fun pick(name: String) {
            click(R.id.layoutCustomIcon)
            answer(activity, Intent().setData(png(512, 512)))
            views(EditText::class.java).single().setText(name)
            press(BUTTON_POSITIVE)
        }
        // A blank name is refused before any shortcut is made.
        pick(" ")
        assertEquals("名字不能为空哦", toast())
        pick("小夏")
        awaitToast("✅ 桌面图标 小夏 已生成！")
        // Exactly one pinned shortcut exists, and it opens MainActivity under the given label.
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("小夏", shortcut.shortLabel)
        assertEquals(MainActivity::class.java.name, shortcut.intent!!.component!!.className)
    }

    @Test
    fun backgroundMessagesAskForBatteryExemptionOnce() {
        click(R.id.layout后台消息)
        assertTrue(prefs.getBoolean("key_bg_msg_enable", false))
        // The exemption prompt appears after a delay, so the looper is advanced 300 ms before it
        // is answered.
        idleFor(300)
        press(BUTTON_POSITIVE)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this app's package in a "package:" Uri.
        assertEquals("package:com.milavio.chat", asked.dataString)

        val prompt = dialog()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        click(R.id.layout后台消息)
        assertFalse(prefs.getBoolean("key_bg_msg_enable", true))
        click(R.id.layout后台消息)
        idleFor(300)
        // Once the app is exempt, turning the switch back on opens no new prompt, so the latest
        // dialog is still the earlier one.
        assertSame(prompt, dialog())
    }

    @Test
    fun yandereModeNeedsNoticeAdminAndUsageAccess() {
        click(R.id.layout病娇模式)
        assertTrue(shadowOf(dialog() as AlertDialog).message.contains("设备管理员"))
        press(BUTTON_NEGATIVE)
        // Declining the notice leaves the switch off.
        assertFalse(checked(R.id.switch病娇模式))

        click(R.id.layout病娇模式)
        press(BUTTON_POSITIVE)
        // After the notice is accepted the mode is only marked pending until both permissions are
        // granted.
        assertTrue(prefs.getBoolean("key_yandere_pending", false))
        press(BUTTON_POSITIVE)
        val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:get_usage_stats", android.os.Process.myUid(), app.packageName, mode)
        usageAccess(AppOpsManager.MODE_IGNORED)
        // answer() with no data returns the device admin request, which must name this app's admin
        // receiver.
        val request = answer(activity)
        assertEquals(admin, request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals("🔒 权限已获取，病娇模式就绪！", toast())
        // Admin rights alone do not turn the mode on while usage access is still ignored.
        assertFalse(prefs.getBoolean("key_yandere_mode", true))

        // Resuming the activity checks again and prompts for usage access; accepting it opens the
        // usage access settings screen.
        controller.pause().resume()
        press(BUTTON_POSITIVE)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, answer(activity).action)
        assertEquals("✅ 监控权限已获取，病娇模式完全激活！", toast())
        assertTrue(prefs.getBoolean("key_yandere_mode", false))

        usageAccess(AppOpsManager.MODE_IGNORED)
        // Once usage access is revoked, the next resume prompts again, and declining turns the
        // mode off.
        controller.pause().resume()
        press(BUTTON_NEGATIVE)
        assertFalse(prefs.getBoolean("key_yandere_mode", true))
    }
}
