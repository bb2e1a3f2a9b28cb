/*
 * Settings screen for the chat app. onCreate binds every view, fills the views from the
 * "AppSettings" preferences, and only then attaches the listeners. Most switches and text fields
 * are written back only by Save. The dialogs and the background-message row write their own keys
 * as soon as they are used. Model-list and test-chat requests run on the IO dispatcher and report
 * back on the main thread, while export, import and clear all work on the same chat_history.json
 * file in filesDir. The yandere switch is kept in step with a pending flag and a final flag, which
 * move as device admin and usage access are granted or refused, and onResume re-checks them each
 * time the screen returns.
 */
package com.milavio.chat

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    /**
     * Every lateinit view below is assigned in initViews, which onCreate calls before loadSettings
     * and setupListeners. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layoutChangeBackground: LinearLayout
    private lateinit var switchDeepThinking: Switch
    private lateinit var radioGroup: RadioGroup
    private lateinit var rbDeepSeek: RadioButton
    private lateinit var rbSiliconFlow: RadioButton
    private lateinit var rbCustom: RadioButton
    private lateinit var etCustomUrl: EditText
    private lateinit var etApiKey: EditText
    private lateinit var etModel: EditText
    private lateinit var btnGetModels: Button
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnTest: Button
    private lateinit var layoutExportChat: LinearLayout
    private lateinit var layoutImportChat: LinearLayout
    private lateinit var layoutClearChat: LinearLayout
    private lateinit var layoutCustomIcon: LinearLayout
    private lateinit var layout记忆库: LinearLayout
    private lateinit var layout保留记录: LinearLayout
    private lateinit var layout提供完整记忆库: LinearLayout
    private lateinit var layoutLife: LinearLayout
    private lateinit var switch记忆库: Switch
    private lateinit var switch保留记录: Switch
    private lateinit var switch提供完整记忆库: Switch
    private lateinit var switchLife: Switch
    private lateinit var layoutActiveMsg: LinearLayout
    private lateinit var switchActiveMsg: Switch
    private lateinit var layoutBgMsg: LinearLayout
    private lateinit var switchBgMsg: Switch
    private lateinit var layout保留范围: LinearLayout
    private lateinit var layout加载范围: LinearLayout
    private lateinit var layout主动消息间隔: LinearLayout
    private lateinit var layoutDarkMode: LinearLayout
    private lateinit var layout发送延时: LinearLayout
    private lateinit var layout病娇模式: LinearLayout
    private lateinit var switch病娇模式: Switch // 病娇模式开关
    /**
     * The result code is ignored because the user leaves the usage access screen with Back either
     * way. checkUsageStatsPermission reads the real grant instead and sets both the switch and
     * KEY_YANDERE_MODE from usage access alone.
     */
    private val usageStatsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // 不管用户去没去都检查一下
            checkUsageStatsPermission()
        }

    /**
     * GetContent returns a null uri when the picker is dismissed, in which case nothing changes.
     */
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // 1. 拷贝图片到内部存储 (Internal Storage)
                val savedPath = saveImageToInternalStorage(this, uri)

                // A null path leaves the previous KEY_BG_PATH untouched, so the old background
                // stays in use.
                if (savedPath != null) {
                    // 2. 保存的是内部文件的路径 (String)，而不是 URI
                    getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_BG_PATH, savedPath)
                        .apply()

                    Toast.makeText(this, "背景已更换", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * The string passed to launch is only the suggested file name. A null uri means the user
     * cancelled the create-document picker.
     */
    private val exportChatLauncher =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) {
                // The write happens in exportChatHistory on the IO dispatcher, not in this
                // callback.
                exportChatHistory(uri)
            }
        }

    /**
     * The MIME filter comes from the launch call in setupListeners. The picked file is parsed
     * before it replaces the local history.
     */
    private val importChatLauncher =
        registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null) {
                importChatHistory(uri)
            }
        }

    // 权限申请回调
    private val deviceAdminLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 用户从系统设置回来了，再校验一次
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // This is the same receiver component that verifyAndRequestPermissions asks to activate,
        // so both places test the same admin grant.
        val comp = ComponentName(this, MyDeviceAdminReceiver::class.java)

        // The switch follows the real admin state here, whatever the user tapped in the system
        // screen.
        if (dpm.isAdminActive(comp)) {
            switch病娇模式.isChecked = true
            Toast.makeText(this, "🔒 权限已获取，病娇模式就绪！", Toast.LENGTH_SHORT).show()
        } else {
            switch病娇模式.isChecked = false // 自动弹回
            Toast.makeText(this, "未授权，无法开启病娇模式", Toast.LENGTH_SHORT).show()
        }
        // 更新存储状态
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // The final mode flag is set only when usage access is granted too; otherwise the next
        // onResume asks for it. The pending flag is not touched here.
        prefs.edit().putBoolean(KEY_YANDERE_MODE, switch病娇模式.isChecked && hasUsageStatsPermission()).apply()
    }
    /**
     * Picking is step one of the custom icon flow. The name dialog comes next, and the shortcut is
     * built only after a name is entered.
     */
    private val pickIconLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // 用户选好图了，接下来让他起名字！
            showNameInputDialog(uri)
        }
    }

    /**
     * The result is ignored. Exemption is re-read through isIgnoringBatteryOptimizations the next
     * time the background-message row is switched on.
     */
    private val batteryOptimizationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        }

    /**
     * Every preference is stored under one of these key strings in PREF_NAME. Renaming a key
     * leaves values saved under the old string unread, and the defaults come back.
     */
    companion object {
        const val PREF_NAME = "AppSettings"
        const val KEY_CUSTOM_URL = "custom_url"
        const val KEY_API_KEY = "api_key"
        const val KEY_MODEL_NAME = "model_name"
        const val KEY_PROVIDER = "provider_index"
        const val KEY_BG_PATH = "background_path"
        const val KEY_ENABLE_THINKING = "enable_thinking"
        const val KEY_ENABLE_MEMORY = "enable_memory"
        const val KEY_KEEP_HISTORY = "keep_history"
        const val KEY_PROVIDE_FULL_MEMORY = "provide_full_memory"
        const val KEY_HISTORY_LIMIT = "history_limit"
        const val KEY_SEND_HISTORY_LIMIT = "send_history_limit"
        // 主动消息
        const val KEY_ACTIVE_MSG_ENABLE = "key_active_msg_enable"
        /**
         * The interval is stored in minutes, the next key in seconds and the one after in hours,
         * matching the three bars in showActiveMsgSettingsDialog.
         */
        const val KEY_ACTIVE_MSG_INTERVAL = "key_active_msg_interval"
        const val KEY_ACTIVE_MSG_MIN_SEC = "key_active_msg_min_sec"
        const val KEY_ACTIVE_MSG_MAX_HOUR = "key_active_msg_max_hour"
        const val KEY_BG_MSG_ENABLE = "key_bg_msg_enable"
        const val KEY_LIFE_ENABLE = "key_life_enable"
        /**
         * KEY_YANDERE_MODE becomes true only once both permissions are present.
         * KEY_YANDERE_PENDING marks accepted consent while the grants are still missing.
         */
        const val KEY_YANDERE_MODE = "key_yandere_mode"
        const val KEY_YANDERE_PENDING = "key_yandere_pending"
        /**
         * Stored as -1 to follow the system, 1 for always dark and 0 for always light, which
         * applyDarkMode maps to AppCompatDelegate modes.
         */
        const val KEY_DARK_MODE = "key_dark_mode"
        /**
         * Stored in milliseconds, while showSendDelayDialog shows and edits whole seconds.
         */
        const val KEY_SEND_DELAY_MS = "key_send_delay_ms"
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initViews()
        // loadSettings runs before setupListeners, so the isChecked changes it makes fire no click
        // or radio listeners. That is why loadSettings sets etCustomUrl's visibility itself.
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        layoutChangeBackground = findViewById(R.id.layoutChangeBackground)
        switchDeepThinking = findViewById(R.id.switchDeepThinking)
        radioGroup = findViewById(R.id.radioGroup)
        rbDeepSeek = findViewById(R.id.rbDeepSeek)
        rbSiliconFlow = findViewById(R.id.rbSiliconFlow)
        rbCustom = findViewById(R.id.rbCustom)
        etCustomUrl = findViewById(R.id.etCustomUrl)
        etApiKey = findViewById(R.id.etApiKey)
        etModel = findViewById(R.id.etModel)
        btnGetModels = findViewById(R.id.btnGetModels)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnTest = findViewById(R.id.btnTest)
        layoutExportChat = findViewById(R.id.layoutExportChat)
        layoutImportChat = findViewById(R.id.layoutImportChat)
        layoutClearChat = findViewById(R.id.layoutClearChat)
        layoutCustomIcon = findViewById(R.id.layoutCustomIcon)
        layout记忆库 = findViewById(R.id.layout记忆库)
        switch记忆库 = findViewById(R.id.switch记忆库)
        layout保留记录 = findViewById(R.id.layout保留记录)
        switch保留记录 = findViewById(R.id.switch保留记录)
        layout提供完整记忆库 = findViewById(R.id.layout提供完整记忆库)
        switch提供完整记忆库 = findViewById(R.id.switch提供完整记忆库)
        layout保留范围 = findViewById(R.id.layout保留范围)
        layout加载范围 = findViewById(R.id.layout加载范围)
        layoutLife = findViewById(R.id.layout生命)
        switchLife = findViewById(R.id.switch生命)
        layoutActiveMsg = findViewById(R.id.layout主动消息)
        switchActiveMsg = findViewById(R.id.switch主动消息)
        layoutBgMsg = findViewById(R.id.layout后台消息)
        switchBgMsg = findViewById(R.id.switch后台消息)
        layout主动消息间隔 = findViewById(R.id.layout主动消息间隔)
        layoutDarkMode = findViewById(R.id.layout深色模式)
        layout发送延时 = findViewById(R.id.layout发送延时)
        layout病娇模式 = findViewById(R.id.layout病娇模式)
        switch病娇模式 = findViewById(R.id.switch病娇模式)
    }
    override fun onResume() {
        super.onResume()
        // onResume also runs right after the first onCreate and after each return from a system
        // settings screen. While the yandere switch is on, it keeps raising the missing-permission
        // dialog until both grants exist.
        verifyAndRequestPermissions() // 页面回来时自动检测权限
    }
    private fun setupListeners() {
        layoutChangeBackground.setOnClickListener { pickImage.launch("image/*") }
        // This row is looked up inline rather than kept in a field because only its click listener
        // needs it.
        findViewById<LinearLayout>(R.id.layoutDeepThinking).setOnClickListener {
            switchDeepThinking.isChecked = !switchDeepThinking.isChecked
        }
        // The custom URL field shows only for rbCustom. Its text is kept and still saved while
        // hidden.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            etCustomUrl.visibility = if (checkedId == R.id.rbCustom) View.VISIBLE else View.GONE
        }
        btnGetModels.setOnClickListener { fetchModelList() }
        btnTest.setOnClickListener { testApiConnection() }
        // Save writes the switches and fields, then closes. Cancel or Back drops those edits, but
        // not the keys that the dialogs and the background-message row already wrote.
        btnSave.setOnClickListener { saveSettings(); finish() }
        btnCancel.setOnClickListener { finish() }

        layoutExportChat.setOnClickListener {
            // The pattern uses hyphens and an underscore instead of colons, so the suggested name
            // stays a valid file name. The picker may still change it.
            val sdf = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault())
            val timestamp = sdf.format(Date())
            val fileName = "聊天记录_$timestamp.json"

            exportChatLauncher.launch(fileName)
        }

        layoutImportChat.setOnClickListener {
            importChatLauncher.launch("application/json")
        }

        layoutClearChat.setOnClickListener {
            // clearChatHistory runs only after the positive button, because the deletion cannot be
            // undone.
            AlertDialog.Builder(this)
                .setTitle("确认清除")
                .setMessage("确定要清空所有聊天记录吗？此操作无法恢复！")
                .setPositiveButton("确定") { _, _ ->
                    clearChatHistory()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // 2. 点击监听
        layoutCustomIcon.setOnClickListener {
            // 让用户选图
            pickIconLauncher.launch("image/*")
        }

        layout记忆库.setOnClickListener {
            switch记忆库.isChecked = !switch记忆库.isChecked
        }

        layout保留记录.setOnClickListener {
            switch保留记录.isChecked = !switch保留记录.isChecked
        }

        layout提供完整记忆库.setOnClickListener {
            switch提供完整记忆库.isChecked = !switch提供完整记忆库.isChecked
        }

        layout保留范围.setOnClickListener {
            showHistoryLimitDialog()
        }

        layout加载范围.setOnClickListener {
            showSendHistoryLimitDialog()
        }

        layout主动消息间隔.setOnClickListener {
            showActiveMsgSettingsDialog()
        }

        layoutDarkMode.setOnClickListener {
            showDarkModeDialog()
        }

        layout发送延时.setOnClickListener {
            showSendDelayDialog()
        }

        layoutLife.setOnClickListener {
            switchLife.isChecked = !switchLife.isChecked
            // Re-applies the enabled state of the rows that depend on switchLife right away, not
            // only on the next load.
            updateLifeSystemUI()
        }

        layoutActiveMsg.setOnClickListener {
            switchActiveMsg.isChecked = !switchActiveMsg.isChecked
        }

        layoutBgMsg.setOnClickListener {
            val isChecked = !switchBgMsg.isChecked
            // Disabled views deliver no clicks, so when updateLifeSystemUI has disabled this row,
            // the toggle is unreachable.
            switchBgMsg.isChecked = isChecked

            // The value is stored on click, without waiting for Save.
            val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // saveSettings later writes the same key from the same switch, so both writes agree.
            prefs.edit().putBoolean(KEY_BG_MSG_ENABLE, isChecked).apply()

            if (isChecked && !isIgnoringBatteryOptimizations()) {
                // requestBatteryWhitelist is a suspend function, so it needs a coroutine.
                // lifecycleScope cancels it if the activity is destroyed.
                lifecycleScope.launch {
                    requestBatteryWhitelist(this@SettingsActivity)
                }
            }
        }

        // 病娇模式开关点击监听
        layout病娇模式.setOnClickListener {
            // The switch is flipped first because toggleYandereMode branches on the switch's new
            // state.
            switch病娇模式.isChecked = !switch病娇模式.isChecked
            toggleYandereMode(switch病娇模式)
        }
    }

    private fun loadSettings() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // With nothing saved, the second provider is chosen. A stored index outside 0..2 checks no
        // radio button, and saveSettings then maps the empty selection back to 1.
        val providerIndex = prefs.getInt(KEY_PROVIDER, 1)
        val customUrl = prefs.getString(KEY_CUSTOM_URL, "")
        val apiKey = prefs.getString(KEY_API_KEY, "")
        val modelName = prefs.getString(KEY_MODEL_NAME, "")
        switchDeepThinking.isChecked = prefs.getBoolean(KEY_ENABLE_THINKING, false)
        // Memory, keep-history, life and active-message default to on. Deep thinking, full memory
        // and background messages default to off.
        switch记忆库.isChecked = prefs.getBoolean(KEY_ENABLE_MEMORY, true)
        switch保留记录.isChecked = prefs.getBoolean(KEY_KEEP_HISTORY, true)
        switch提供完整记忆库.isChecked = prefs.getBoolean(KEY_PROVIDE_FULL_MEMORY, false)
        switchLife.isChecked = prefs.getBoolean(KEY_LIFE_ENABLE, true)
        switchActiveMsg.isChecked = prefs.getBoolean(KEY_ACTIVE_MSG_ENABLE, true)
        switchBgMsg.isChecked = prefs.getBoolean(KEY_BG_MSG_ENABLE, false)
        when (providerIndex) {
            0 -> rbDeepSeek.isChecked = true
            1 -> rbSiliconFlow.isChecked = true
            2 -> rbCustom.isChecked = true
        }
        etCustomUrl.setText(customUrl)
        etApiKey.setText(apiKey)
        etModel.setText(modelName)
        // The switch shows as on when either flag is set. Accepted consent that is still waiting
        // for grants survives a restart, and onResume then resumes the permission checks.
        val isYandere = prefs.getBoolean(KEY_YANDERE_MODE, false) || prefs.getBoolean(KEY_YANDERE_PENDING, false) // 加载病娇模式状态（默认关闭）
        switch病娇模式.isChecked = isYandere

        // The radio listener is not attached yet, so visibility has to be set here by hand. For
        // example, a stored index of 2 shows the URL field.
        if (providerIndex == 2) etCustomUrl.visibility =
            View.VISIBLE else etCustomUrl.visibility = View.GONE
        // Brings the dependent rows into line with the loaded switchLife value.
        updateLifeSystemUI()
    }

    private fun saveSettings() {
        val editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
        // Mirrors loadSettings' index mapping. With no radio checked, this falls back to 1.
        val providerIndex = when (radioGroup.checkedRadioButtonId) {
            R.id.rbDeepSeek -> 0
            R.id.rbSiliconFlow -> 1
            R.id.rbCustom -> 2
            else -> 1
        }
        editor.putBoolean(KEY_ENABLE_THINKING, switchDeepThinking.isChecked)
        editor.putBoolean(KEY_ENABLE_MEMORY, switch记忆库.isChecked)
        editor.putBoolean(KEY_KEEP_HISTORY, switch保留记录.isChecked)
        editor.putBoolean(KEY_PROVIDE_FULL_MEMORY, switch提供完整记忆库.isChecked)
        editor.putInt(KEY_PROVIDER, providerIndex)
        // Text fields are trimmed before saving. The custom URL is saved even when a preset
        // provider is selected.
        editor.putString(KEY_CUSTOM_URL, etCustomUrl.text.toString().trim())
        editor.putString(KEY_API_KEY, etApiKey.text.toString().trim())
        editor.putString(KEY_MODEL_NAME, etModel.text.toString().trim())
        editor.putBoolean(KEY_LIFE_ENABLE, switchLife.isChecked)
        editor.putBoolean(KEY_ACTIVE_MSG_ENABLE, switchActiveMsg.isChecked)
        editor.putBoolean(KEY_BG_MSG_ENABLE, switchBgMsg.isChecked)
        // apply writes asynchronously, so finish right after Save does not wait for the disk.
        editor.apply()
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
    }

    private fun fetchModelList() {
        // 1. 根据所选服务商确定 URL
        val baseUrl = when (radioGroup.checkedRadioButtonId) {
            R.id.rbDeepSeek -> "https://api.deepseek.com/"
            R.id.rbSiliconFlow -> "https://api.siliconflow.cn/v1/"
            R.id.rbCustom -> etCustomUrl.text.toString().trim()
            else -> "https://api.siliconflow.cn/v1/"
        }
        val apiKey = etApiKey.text.toString().trim()

        // An empty URL or key is caught here, before any network call.
        if (baseUrl.isEmpty() || apiKey.isEmpty()) {
            Toast.makeText(this, "请先填写 API URL 和 Key", Toast.LENGTH_SHORT).show()
            return
        }

        // 自动补 /
        val realBaseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl

        // 2. 用协程包裹 (关键：用 withContext 切换线程)
        lifecycleScope.launch {
            try {
                // The button is disabled inside the coroutine. Even the early return@launch passes
                // through finally, which re-enables it.
                btnGetModels.isEnabled = false

                // 在子线程执行 suspend 函数
                val response = withContext(Dispatchers.IO) {
                    // The call runs on the IO dispatcher. Resuming after withContext puts the rest
                    // of the block back on the main thread.
                    RetrofitClient.fetchModels(realBaseUrl, apiKey)
                }

                // 解析结果
                if (response == null) throw Exception("Empty response from server")
                val data = response.data
                if (data.isNullOrEmpty()) throw Exception("No models found in response")
                // Checked after the suspension, because the activity may have started finishing
                // while the request was in flight.
                if (isFinishing || isDestroyed) return@launch
                // Only the id of each model entry is offered in the selection dialog.
                val list = data.map { it.id }

                // 3. 弹出选择框
                showModelSelectionDialog(list)

            } catch (e: Exception) {
                if (!isFinishing && !isDestroyed) {
                    Toast.makeText(this@SettingsActivity, "❌ 获取失败: ${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                }
            } finally {
                if (!isFinishing && !isDestroyed) {
                    btnGetModels.isEnabled = true
                }
            }
        }
    }

    private fun showModelSelectionDialog(models: List<String>) {
        AlertDialog.Builder(this)
            .setTitle("选择模型")
            .setItems(models.toTypedArray()) { _, which -> etModel.setText(models[which]) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun testApiConnection() {
        // 1. 自动补全逻辑 (这一步在主线程做没问题，因为是纯字符串处理)
        val baseUrl = when (radioGroup.checkedRadioButtonId) {
            // Uses the same provider-to-URL choice as fetchModelList, but also requires a model
            // name before it sends anything.
            R.id.rbDeepSeek -> "https://api.deepseek.com/"
            R.id.rbSiliconFlow -> "https://api.siliconflow.cn/v1/"
            R.id.rbCustom -> etCustomUrl.text.toString().trim()
            else -> "https://api.siliconflow.cn/v1/"
        }
        val apiKey = etApiKey.text.toString().trim()
        val modelName = etModel.text.toString().trim()

        if (baseUrl.isEmpty() || apiKey.isEmpty()) {
            Toast.makeText(this, "信息不完整", Toast.LENGTH_SHORT).show()
            return
        }
        if (modelName.isEmpty()) {
            Toast.makeText(this, "请填写或选择模型名称", Toast.LENGTH_SHORT).show()
            return
        }

        // 自动补 /
        val realBaseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl

        // 2. 启动协程
        btnTest.isEnabled = false // 锁按钮防连点

        lifecycleScope.launch {
            try {
                Toast.makeText(this@SettingsActivity, "测试中...", Toast.LENGTH_SHORT).show()

                // 在子线程发起网络请求
                val reply = withContext(Dispatchers.IO) {
                    // The test chat runs on the IO dispatcher. ApiConnectionTester receives the
                    // slash-normalised URL.
                    sendTestChat(realBaseUrl, modelName, apiKey)
                }

                // 回到主线程 (自动完成)
                if (isFinishing || isDestroyed) return@launch
                // Success means only that the reply contains at least one choice. Transport and
                // HTTP errors come in as exceptions and are caught below.
                if (!reply.choices.isNullOrEmpty()) {
                    Toast.makeText(this@SettingsActivity, "✅ 连接成功！", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@SettingsActivity, "❌ 返回异常", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                if (!isFinishing && !isDestroyed) {
                    Toast.makeText(this@SettingsActivity, "❌ 失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // 恢复按钮
                if (!isFinishing && !isDestroyed) {
                    btnTest.isEnabled = true
                }
            }
        }
    }
    /**
     * Copies the local history file to the chosen document as it is. readText and toByteArray both
     * default to UTF-8, so the bytes round-trip unchanged.
     */
    private fun exportChatHistory(uri: Uri) {
        // 使用生命周期绑定的协程，IO线程导出比较稳妥
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Export, import and clear all use this same path under filesDir.
                val chatFile = File(filesDir, "chat_history.json")
                // With no history file, the user is told so and nothing is written to the chosen
                // uri.
                if (!chatFile.exists()) {
                    withContext(Dispatchers.Main) {
                        showNoChatHistory()
                    }
                    return@launch
                }

                // The whole file is read into memory before writing, which is fine for history
                // sized as text.
                val json = chatFile.readText()
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(json.toByteArray())
                    outputStream.flush()
                }

                withContext(Dispatchers.Main) {
                    showChatExported()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showExportFailed(e)
                }
            }
        }
    }

    // 导入逻辑 (先校验格式再写入)
    private fun importChatHistory(uri: Uri) {
        // 使用生命周期绑定的协程
        lifecycleScope.launch(Dispatchers.IO) {
            // Any I/O failure while reading or writing lands in the outer catch. Parse failures
            // are handled on their own just below.
            try {
                // 直接读取流
                val json = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }

                // Covers a null stream as well as an empty or whitespace-only file. Both lead to
                // the empty-import message.
                if (!json.isNullOrBlank()) {
                    try {
                        // 试探性解析，确保文件格式没坏
                        val gson = Gson()
                        // The parsed list is discarded. This call only proves the text is a JSON
                        // array that Gson can map to Message, and the original text is what gets
                        // stored.
                        gson.fromJson<List<Message>>(json, object : TypeToken<List<Message>>() {}.type)
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            showImportParseFailed()
                        }
                        return@launch // 解析失败，提前中止，绝不写入文件
                    }

                    // 校验通过，写入本地
                    val targetFile = File(filesDir, "chat_history.json")
                    // Overwrites the existing history completely, with no merge of old and new
                    // messages.
                    targetFile.writeText(json)

                    withContext(Dispatchers.Main) {
                        showChatImported()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showImportEmpty()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showImportFailed(e)
                }
            }
        }
    }

    // 清空聊天记录 (带存在性检查)
    private fun clearChatHistory() {
        // 使用生命周期绑定的协程
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Clearing means deleting this file. Export then reports that there is no history,
                // until something writes the file again.
                val chatFile = File(filesDir, "chat_history.json")
                if (chatFile.exists()) {
                    chatFile.delete()
                    withContext(Dispatchers.Main) {
                        showChatCleared()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showNoChatToClear()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showClearFailed(e)
                }
            }
        }
    }
    // 3. 弹出起名字框
    private fun showNameInputDialog(uri: Uri) {
        // A plain EditText becomes the dialog body, prefilled with a default name.
        val input = EditText(this)
        input.hint = "请输入名称"
        // 给个默认名增加仪式感
        input.setText("安夏")

        AlertDialog.Builder(this)
            .setTitle("给图标起个名字")
            .setView(input)
            .setPositiveButton("生成") { _, _ ->
                val name = input.text.toString().trim()
                // The name is trimmed, so a blank or whitespace-only name shows a toast and
                // creates no shortcut.
                if (name.isNotEmpty()) {
                    createShortcutWithCustomIcon(uri, name)
                } else {
                    Toast.makeText(this, "名字不能为空哦", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    private fun showSendHistoryLimitDialog() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // The default is 50.
        val current = prefs.getInt(KEY_SEND_HISTORY_LIMIT, 50)

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val tvTitle = android.widget.TextView(this).apply {
            // The label shows the stored value at open. SendHistoryLimitSeekListener receives the
            // TextView so it can rewrite the label while the bar is dragged.
            text = "发送时加载最近: $current 条\n(条数越多，越费tokens)"
            textSize = 14f
            setPadding(0, 0, 0, 30)
        }

        val seekBar = android.widget.SeekBar(this).apply {
            max = 1000
            // SeekBar clamps progress to max, so a stored value above 1000 shows as 1000 and is
            // saved as 1000 on OK.
            progress = current
            setOnSeekBarChangeListener(SendHistoryLimitSeekListener(tvTitle))
        }

        layout.addView(tvTitle)
        layout.addView(seekBar)

        AlertDialog.Builder(this)
            .setTitle("设置发送时加载范围")
            .setView(layout)
            .setPositiveButton("确定") { _, _ ->
                val newValue = seekBar.progress
                // Only OK writes. The bar allows 0, which is stored as is. Cancel leaves the old
                // value.
                prefs.edit().putInt(KEY_SEND_HISTORY_LIMIT, newValue).apply()
                Toast.makeText(this, "✅ 已设置为发送最近 $newValue 条", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    // 4. 核心黑魔法：生成快捷方式
    private fun createShortcutWithCustomIcon(uri: Uri, name: String) {
        // Decoding, cropping and scaling run on the IO dispatcher. Only the result toasts switch
        // to the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. 读原始图
                val inputStream = contentResolver.openInputStream(uri)
                // decodeStream gives null for data it cannot decode. That case is reported below
                // instead of crashing.
                val originalBitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()

                if (originalBitmap == null) {
                    withContext(Dispatchers.Main) { showIconDecodeFailed() }
                    return@launch
                }

                val width = originalBitmap.width
                val height = originalBitmap.height
                // Centre crop to a square. A 1200x800 image gives edgeLength 800, offsetX 200 and
                // offsetY 0, so 200 pixels are cut from each side.
                val edgeLength = Math.min(width, height)
                val offsetX = (width - edgeLength) / 2
                val offsetY = (height - edgeLength) / 2

                val squareBitmap = Bitmap.createBitmap(originalBitmap, offsetX, offsetY, edgeLength, edgeLength)
                // The square is scaled to 512x512 with filtering, whatever its size. A 100x100
                // crop is upscaled.
                val highResBitmap = Bitmap.createScaledBitmap(squareBitmap, 512, 512, true)

                // Crop and scale may hand back their input unchanged (a 512x512 square), so only
                // the bitmaps the icon does not use are recycled.
                if (originalBitmap !== highResBitmap) originalBitmap.recycle()
                if (squareBitmap !== highResBitmap) squareBitmap.recycle()

                val icon = IconCompat.createWithBitmap(highResBitmap)

                // ID 加入时间戳防碰撞
                val uniqueId = "milavio_custom_icon_${System.currentTimeMillis()}"

                val shortcutInfo = ShortcutInfoCompat.Builder(this@SettingsActivity, uniqueId)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(icon)
                    .setIntent(
                        Intent(this@SettingsActivity, MainActivity::class.java).apply {
                            // A launcher-style intent. NEW_TASK with CLEAR_TASK means opening the
                            // shortcut starts MainActivity in a fresh task, replacing any existing
                            // one.
                            action = Intent.ACTION_MAIN
                            addCategory(Intent.CATEGORY_LAUNCHER)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    )
                    .build()

                // 对于 Custom Icon，使用 pin 请求固定到桌面
                ShortcutManagerCompat.requestPinShortcut(this@SettingsActivity, shortcutInfo, null)

                withContext(Dispatchers.Main) {
                    showShortcutCreated(name)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showShortcutFailed(e)
                }
            }
        }
    }
    // 保留范围 SeekBar Dialog
    private fun showHistoryLimitDialog() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // The default of 1000 equals the bar's max.
        val current = prefs.getInt(KEY_HISTORY_LIMIT, 1000)

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val tvTitle = android.widget.TextView(this).apply {
            text = "当前保留最近: $current 条"
            textSize = 16f
            setPadding(0, 0, 0, 30)
        }

        val seekBar = android.widget.SeekBar(this).apply {
            max = 1000
            progress = current
            setOnSeekBarChangeListener(HistoryLimitSeekListener(tvTitle))
        }

        layout.addView(tvTitle)
        layout.addView(seekBar)

        AlertDialog.Builder(this)
            .setTitle("设置聊天记录保留范围")
            .setView(layout)
            .setPositiveButton("确定") { _, _ ->
                val newValue = seekBar.progress
                // A value of 0 can be chosen and is stored unchanged.
                prefs.edit().putInt(KEY_HISTORY_LIMIT, newValue).apply()
                Toast.makeText(this, "✅ 已设置为保留最近 $newValue 条", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    // 🔋 检查是否已加入白名单
    private fun isIgnoringBatteryOptimizations(): Boolean {
        // True when this package is exempt from battery optimisation. The background-message row
        // uses it to skip the whitelist prompt.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }
    fun requestIgnoreBatteryOptimization() {
        // 真正的系统弹窗
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // The package: URI names this app, so the system dialog asks about this package only. The
        // outcome returns through batteryOptimizationLauncher.
        intent.data = Uri.parse("package:$packageName")
        batteryOptimizationLauncher.launch(intent)
    }

    private fun showActiveMsgSettingsDialog() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)

        // 读取存储的值，给一个默认值
        val curInitial = prefs.getInt(KEY_ACTIVE_MSG_INTERVAL, 1)
        val curMinSec = prefs.getInt(KEY_ACTIVE_MSG_MIN_SEC, 10)
        val curMaxHour = prefs.getInt(KEY_ACTIVE_MSG_MAX_HOUR, 4)

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        // --- 1. 初始等待滑动条 ---
        val tvInitial = android.widget.TextView(this).apply {
            text = "初始等待: $curInitial 分钟 (发完消息后等多久)"
            textSize = 16f
            setPadding(0, 0, 0, 10)
        }

        val seekInitial = android.widget.SeekBar(this).apply {
            max = 60 // 最大1小时
            progress = curInitial
            // SeekBar.min needs API 26 or later. It keeps the initial-wait bar within 1..60
            // minutes.
            min = 1  // 最少1分钟别太假
            setOnSeekBarChangeListener(ActiveMsgWaitSeekListener(tvInitial))
        }

        // --- 2. 最小间隔滑动条 ---
        // 间隔空白
        val spacer1 = android.view.View(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                30
            )
        }

        val tvMinSec = android.widget.TextView(this).apply {
            text = "最小间隔: $curMinSec 秒 (防止刷屏)"
            textSize = 16f
            setPadding(0, 0, 0, 10)
        }

        val seekMinSec = android.widget.SeekBar(this).apply {
            max = 60 // 最大60秒
            progress = curMinSec
            min = 1  // 最少1秒
            setOnSeekBarChangeListener(MinIntervalSeekListener(tvMinSec))
        }

        // --- 3. 最大间隔滑动条 ---
        val spacer2 = android.view.View(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                30
            )
        }

        val tvMaxHour = android.widget.TextView(this).apply {
            text = "最大间隔: $curMaxHour 小时 (防止失踪)"
            textSize = 16f
            setPadding(0, 0, 0, 10)
        }

        val seekMaxHour = android.widget.SeekBar(this).apply {
            max = 24 // 最大24小时
            progress = curMaxHour
            // The maximum-hour bar has no min, so 0 can be reached here, and the save handler
            // turns that into 1.
            setOnSeekBarChangeListener(MaxIntervalSeekListener(tvMaxHour))
        }

        layout.addView(tvInitial)
        layout.addView(seekInitial)
        layout.addView(spacer1)
        layout.addView(tvMinSec)
        layout.addView(seekMinSec)
        layout.addView(spacer2)
        layout.addView(tvMaxHour)
        layout.addView(seekMaxHour)

        AlertDialog.Builder(this)
            .setTitle("主动消息设置")
            .setView(layout)
            .setPositiveButton("保存") { _, _ ->
                // 值为0时按1处理
                var newInitial = seekInitial.progress
                if (newInitial == 0) newInitial = 1
                var newMinSec = seekMinSec.progress
                if (newMinSec == 0) newMinSec = 1
                var newMaxHour = seekMaxHour.progress
                // After this mapping the minimum is at most 60 seconds, while the maximum is at
                // least 1 hour (3600 seconds). The saved lower bound can therefore never exceed
                // the upper bound.
                if (newMaxHour == 0) newMaxHour = 1

                // 同时保存 3 个值
                prefs.edit()
                    .putInt(KEY_ACTIVE_MSG_INTERVAL, newInitial)
                    .putInt(KEY_ACTIVE_MSG_MIN_SEC, newMinSec)
                    .putInt(KEY_ACTIVE_MSG_MAX_HOUR, newMaxHour)
                    .apply()

                // All three values are written in one editor, so they are applied together.
                Toast.makeText(this, "✅ 已保存：初始 ${newInitial}分 | 范围 ${newMinSec}秒 ~ ${newMaxHour}小时", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 开关触发器：关掉时，相关项也跟着禁用
    private fun updateLifeSystemUI() {
        // Only the enabled state changes. The dependent switches keep their checked values, and
        // saveSettings still writes them.
        val isEnable = switchLife.isChecked

        // 遍历所有依赖“生命”的子项，统统禁用！
        layoutActiveMsg.isEnabled = isEnable
        switchActiveMsg.isEnabled = isEnable
        layoutBgMsg.isEnabled = isEnable
        switchBgMsg.isEnabled = isEnable
        layout主动消息间隔.isEnabled = isEnable
    }

    private fun showDarkModeDialog() {
        // 定义选项
        val items = arrayOf("跟随系统", "始终开启", "始终关闭")

        // 读取当前值，设置默认选中项 (-1 跟随系统, 1 开启, 0 关闭)
        val currentMode = getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(KEY_DARK_MODE, -1)
        // Converts the stored value to a list position. A stored 0 (always light) selects position
        // 2, and a missing value (-1) selects position 0.
        val checkedItem = when(currentMode) {
            0 -> 2 // 始终关闭
            1 -> 1 // 始终开启
            else -> 0 // 默认跟随系统
        }

        AlertDialog.Builder(this)
            .setTitle("深色模式设置")
            .setSingleChoiceItems(items, checkedItem) { dialog, which ->
                val mode = when(which) {
                    0 -> -1
                    1 -> 1
                    2 -> 0
                    else -> -1
                }

                // 保存设置
                getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putInt(KEY_DARK_MODE, mode).apply()

                // 立即生效
                applyDarkMode(mode)

                dialog.dismiss() // 选完自动关窗
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 日夜模式魔法引擎
    private fun applyDarkMode(mode: Int) {
        val nightMode = when (mode) {
            0 -> AppCompatDelegate.MODE_NIGHT_NO
            1 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // setDefaultNightMode applies app-wide, and AppCompat may recreate started activities,
        // this one included, when the effective mode changes.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }
    private fun showSendDelayDialog() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // Integer division shows whole seconds only. A stored 2500 ms appears as 2 and is saved
        // back as 2000 if OK is pressed.
        val current = prefs.getInt(KEY_SEND_DELAY_MS, 0) / 1000

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val tvTitle = android.widget.TextView(this).apply {
            text = "当前延时: ${current} 秒"
            textSize = 16f
            setPadding(0, 0, 0, 30)
        }

        val seekBar = android.widget.SeekBar(this).apply {
            max = 60
            progress = current
            setOnSeekBarChangeListener(SendDelaySeekListener(tvTitle))
        }

        layout.addView(tvTitle)
        layout.addView(seekBar)

        AlertDialog.Builder(this)
            .setTitle("设置发送延时")
            .setView(layout)
            .setPositiveButton("确定") { _, _ ->
                val newValue = seekBar.progress
                // Seconds are stored back as milliseconds, so 15 becomes 15000 and 0 means no
                // delay.
                prefs.edit().putInt(KEY_SEND_DELAY_MS, newValue * 1000).apply()

                if (newValue == 0) {
                    Toast.makeText(this, "✅ 已取消延时，消息立即发送", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "✅ 已设置延时 ${newValue} 秒", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun toggleYandereMode(switch: Switch) {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        
        // The caller has already flipped the switch, so checked means the user is turning the mode
        // on.
        if (switch.isChecked) {
            // 开启时弹窗，既要管理员权限，也要使用情况监控权限，否则无法运行
            val notice = readAssetsText("1.txt")
            AlertDialog.Builder(this)
                .setTitle("病娇模式使用须知")
                .setMessage(notice)
                .setPositiveButton("我同意") { _, _ -> 
                    // 写入挂起状态，等待权限校验完成
                    prefs.edit().putBoolean(KEY_YANDERE_PENDING, true).apply()
                    verifyAndRequestPermissions() // 校验权限
                }
                .setNegativeButton("拒绝") { _, _ ->
                    switch.isChecked = false
                    prefs.edit().putBoolean(KEY_YANDERE_PENDING, false).apply()
                }
                .setCancelable(false)
                .show()
        } else {
            // 关闭逻辑
            prefs.edit().putBoolean(KEY_YANDERE_MODE, false).putBoolean(KEY_YANDERE_PENDING, false).apply()
            Toast.makeText(this, "病娇模式已关闭", Toast.LENGTH_SHORT).show()
            // 留着权限，不然下次开还要再弹
        }
    }

    private fun verifyAndRequestPermissions() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // With the switch off there is nothing to verify. Clearing pending here stops a stale
        // consent from reviving the switch on the next load.
        if (!switch病娇模式.isChecked) {
            prefs.edit().putBoolean(KEY_YANDERE_PENDING, false).apply()
            return
        }
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComp = ComponentName(this, MyDeviceAdminReceiver::class.java)
        val isAdminActive = dpm.isAdminActive(adminComp)
        // Read so that once the mode is active, later onResume calls neither rewrite the flags nor
        // repeat the toast.
        val isFinallyActive = prefs.getBoolean(KEY_YANDERE_MODE, false)
        // 维度1：检查管理员权限
        if (!isAdminActive) {
            // Device admin is checked first. Usage access is asked for only after admin is active,
            // so each pass shows at most one dialog.
            AlertDialog.Builder(this)
                .setTitle("警告：赋予完全控制权")
                .setMessage("开启病娇模式需要【设备管理员】权限（用于强制锁屏）。\n\n请在系统设置中激活。")
                .setPositiveButton("去授权") { _, _ ->
                    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComp)
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Ta需要锁屏的权力。")

                    // The answer comes back to deviceAdminLauncher, and the onResume that follows
                    // then moves on to usage access if that is still missing.
                    deviceAdminLauncher.launch(intent)
                }
                .setNegativeButton("取消") { _, _ ->
                    switch病娇模式.isChecked = false
                    // Refusing admin here clears both flags as well as the switch.
                    prefs.edit().putBoolean(KEY_YANDERE_PENDING, false).putBoolean(KEY_YANDERE_MODE, false).apply()
                }
                .show()
        } else {
            if (!hasUsageStatsPermission()) {
                showUsageStatsPermissionDialog(switch病娇模式)
            } else {
                if(!isFinallyActive) {
                    // Both grants are present, so the final flag becomes true and pending is
                    // cleared.
                    prefs.edit().putBoolean(KEY_YANDERE_MODE, true).putBoolean(KEY_YANDERE_PENDING, false).apply()
                    Toast.makeText(this, "✅ 病娇模式已完全激活！", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // 检查是否具有“使用情况访问权限”
    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow returns the op's mode without throwing for a missing permission. Only
        // MODE_ALLOWED counts, and any other mode, including the default one, is treated as not
        // granted.
        val mode = appOps.checkOpNoThrow(
            "android:get_usage_stats",
            android.os.Process.myUid(),
            packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }
    // 弹窗引导
    private fun showUsageStatsPermissionDialog(switch: Switch) {
        AlertDialog.Builder(this)
            .setTitle("还需要监控权限")
            .setMessage("...")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                // The grant is read again in checkUsageStatsPermission when this screen returns,
                // not here.
                usageStatsLauncher.launch(intent)
            }
            .setNegativeButton("取消") { _, _ ->
                switch.isChecked = false
                val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                // Refusal here ends the whole request, so both flags are cleared along with the
                // switch.
                prefs.edit().putBoolean(KEY_YANDERE_PENDING, false).putBoolean(KEY_YANDERE_MODE, false).apply() // 取消时清除挂起标志和模式标志
            }
            .show()
    }

    // 监听回调方法
    private fun checkUsageStatsPermission() {
        // Unlike the device-admin callback, this checks usage access only and leaves the pending
        // flag alone. The onResume that follows re-runs verifyAndRequestPermissions.
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)

        if (hasUsageStatsPermission()) {
            switch病娇模式.isChecked = true
            prefs.edit().putBoolean(KEY_YANDERE_MODE, true).apply() // 最终触发：强行写入 true！
            Toast.makeText(this, "✅ 监控权限已获取，病娇模式完全激活！", Toast.LENGTH_SHORT).show()
        } else {
            // 用户没给权限就回来了，那我就当没开过
            switch病娇模式.isChecked = false
            prefs.edit().putBoolean(KEY_YANDERE_MODE, false).apply()
            Toast.makeText(this, "未授权监控权限，病娇模式受限", Toast.LENGTH_SHORT).show()
        }
    }
    private fun readAssetsText(fileName: String): String {
        return try {
            // The asset is read in full as UTF-8. Any failure, such as a missing file, returns the
            // fallback text instead of throwing.
            assets.open(fileName)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace() // 防止文件名打错了直接闪退
            "协议文件加载失败..."
        }
    }

    /**
     * Runs the test request through ApiConnectionTester. testApiConnection reads the choices field
     * of its result.
     */
    private suspend fun sendTestChat(url: String, model: String, key: String) =
        ApiConnectionTester(url, model, key).fetch()

    /**
     * Declared suspend, which is why the background-message listener wraps the call in
     * lifecycleScope.launch.
     */
    private suspend fun requestBatteryWhitelist(activity: SettingsActivity) =
        BatteryOptimizationPrompt(activity).show()

    /**
     * The coroutines above call every one of these helpers inside withContext(Dispatchers.Main),
     * so the objects they build and show are created on the main thread.
     */
    private fun showNoChatHistory() = ExportChatHistoryEmptyToast(this).show()
    private fun showChatExported() = ExportChatHistorySuccessToast(this).show()
    private fun showExportFailed(e: Exception) = ExportChatHistoryErrorToast(this, e).show()
    private fun showImportParseFailed() = ImportChatHistoryInvalidToast(this).show()
    private fun showChatImported() = ChatHistoryImportedToast(this).show()
    private fun showImportEmpty() = ImportChatHistoryEmptyToast(this).show()
    private fun showImportFailed(e: Exception) = ImportFailedToast(this, e).show()
    private fun showChatCleared() = ClearChatHistorySuccessToast(this).show()
    private fun showNoChatToClear() = ClearChatHistoryEmptyToast(this).show()
    private fun showClearFailed(e: Exception) = ClearChatHistoryErrorToast(this, e).show()
    private fun showIconDecodeFailed() = CreateShortcutIconErrorToast(this).show()
    private fun showShortcutCreated(name: String) = CreateShortcutCreatedToast(this, name).show()
    private fun showShortcutFailed(e: Exception) = CreateShortcutSettingErrorToast(this, e).show()
}
