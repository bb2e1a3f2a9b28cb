/*
 * Serves as the app's home screen. It applies the saved light or dark theme, loads saved personas
 * from disk, and makes a first-time user accept the agreement dialog. It also sends each button or
 * text link to another screen or dialog. Any user-picked file is parsed as persona JSON and
 * persisted through PersonaManager. Agreement state lives in its own preferences file, separate
 * from the settings file read for the theme.
 */
package com.milavio.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class HomeActivity : AppCompatActivity() {

    /**
     * Name of the preferences file that holds only the agreement flag; the dialog callbacks write
     * it through the SharedPreferences passed in from onCreate.
     */
    private val PREF_AGREEMENT = "app_prefs_agreement"
    private val KEY_IS_AGREED = "is_user_agreed"

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * result API requires; a cancelled pick delivers a null uri and does nothing.
     */
    private val openJsonLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            // Reads the whole file into one string; if no stream can be opened, the import ends
            // silently with no toast.
            val content = contentResolver.openInputStream(it)?.use { stream -> stream.bufferedReader().readText() } ?: return@let
            // The file is persisted only after parsing succeeds, so a bad file never overwrites
            // the saved copy.
            val success = PersonaManager.loadFromJson(content)
            if (success) {
                Toast.makeText(this, "人设导入成功！共加载 ${PersonaManager.getPersonaMap().size} 个人设", Toast.LENGTH_SHORT).show()
                // 持久化存储
                PersonaManager.saveJsonToDisk(this, content)
                // After a good import, "sister-high" becomes the current persona only if the file
                // defines it; otherwise the current selection is left as it was.
                if (PersonaManager.getPersonaMap().containsKey("sister-high")) {
                    PersonaManager.setCurrentPersonaId("sister-high")
                }
            } else {
                Toast.makeText(this, "JSON解析失败，请检查文件格式", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 启动时读取全局配置并设置浅/深色模式
        val prefs = getSharedPreferences(SettingsActivity.PREF_NAME, Context.MODE_PRIVATE)
        val savedMode = prefs.getInt(SettingsActivity.KEY_DARK_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // A stored 0 forces light mode and 1 forces dark; any other value, including the unset
        // default, follows the system.
        val mode = when (savedMode) {
            0 -> AppCompatDelegate.MODE_NIGHT_NO
            1 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Set before setContentView so the layout inflates with the chosen theme.
        AppCompatDelegate.setDefaultNightMode(mode)

        setContentView(R.layout.activity_home)

        // 从磁盘加载已保存的人设
        PersonaManager.loadJsonFromDisk(this)

        // 启动时检查用户协议同意状态
        val prefsAgreement = getSharedPreferences(PREF_AGREEMENT, Context.MODE_PRIVATE)
        val isAgreed = prefsAgreement.getBoolean(KEY_IS_AGREED, false)
        // The dialog is shown without blocking, so the buttons below are still wired; the dialog
        // cannot be cancelled, so they stay covered until the user agrees or the activity
        // finishes.
        if (!isAgreed) {
            showUserAgreementDialog(prefsAgreement, true)
        }

        val btnChat = findViewById<Button>(R.id.btnChat)
        val btnSettings = findViewById<Button>(R.id.btnSettings)
        val btnGengduo = findViewById<Button>(R.id.btnGengduo)
        val btnCundang = findViewById<Button>(R.id.btnCundang)

        // Accepts any MIME type, so files that are not JSON reach the parser and end in the
        // failure toast.
        btnGengduo.setOnClickListener { openJsonLauncher.launch("*/*") }
        btnCundang.setOnClickListener { startActivity(Intent(this, SaveManagementActivity::class.java)) }

        btnChat.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // 绑定文字点击事件
        findViewById<TextView>(R.id.tvDevelopers).setOnClickListener {
            startActivity(Intent(this, DeveloperActivity::class.java))
        }
        findViewById<TextView>(R.id.tvSupport).setOnClickListener {
            startActivity(Intent(this, SponsorActivity::class.java))
        }
        // 用户协议点击事件
        findViewById<TextView>(R.id.tvUserAgreement).setOnClickListener {
            // Passing false gives a read-only view that neither writes the flag nor can finish the
            // activity.
            showUserAgreementDialog(prefsAgreement, false)
        }
        // 联系客服点击事件
        findViewById<TextView>(R.id.tvHelp).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("联系客服")
                .setMessage("客服 QQ：1234567890\n\n遇到问题请联系该号码")
                .setPositiveButton("复制号码") { _, _ ->
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the same number the dialog message shows, under a plain-text label.
                    clipboard.setPrimaryClip(ClipData.newPlainText("客服QQ", "1234567890"))
                    Toast.makeText(this, "✅ 已复制 QQ 号到剪贴板", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * 统一封装的用户协议弹窗（支持首次强制拦截，以及后续随时查看）
     */
    private fun showUserAgreementDialog(prefs: SharedPreferences, isMandatory: Boolean) {
        // Builds one dialog body for both uses; only the buttons and cancelability differ by
        // isMandatory.
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("用户协议与隐私政策")
            .setMessage("""
                《安夏》软件 用户协议与免责声明

                安夏软件为本地单机互动娱乐工具，自身不提供任何AI模型、算力及API服务，仅提供API调用界面。所有AI相关功能，均需由用户自行申请、自行填写、自行付费接入第三方AI平台接口方可实现。用户安装、启动或使用本软件，即视为已充分阅读、理解并自愿接受本声明全部条款。

                本软件仅提供程序框架与API调用界面，不代理、不代售、不代收任何第三方AI服务费用，所有API费用、充值、套餐、退款等问题均由用户与第三方平台自行解决，与安夏开发组无任何关联。
                本软件中所有对话、剧情、回复等内容，均由用户所接入的第三方AI平台自动生成，开发组不参与创作、不进行审核、不施加控制，不对内容的合法性、合规性、准确性、适宜性承担任何法律责任。
                用户在使用第三方AI在线服务时，应自行遵守该第三方服务提供商的用户协议、隐私政策及相关法律法规，因违规使用产生的一切责任由用户自行承担。
                用户对其自行接入的第三方API账号、密钥、额度、数据传输及隐私安全负全部责任，因API泄露、被盗刷、滥用、违规使用所产生的一切后果，均由用户自行承担。
                本软件处于长期测试开发阶段，开发组不承诺功能完整、运行稳定、Bug修复、版本更新或长期维护，用户自愿承担软件闪退、卡顿、数据丢失、设备耗电发热等全部风险。
                本软件部分功能存在特殊运行规则，启动后无法在软件内正常退出，需重启设备终止。该规则为设计效果而非故障，即使因软件原因导致重启，相关设备损坏、数据丢失、系统异常等后果仍由用户自行承担，开发组不承担任何赔偿、补偿或修复责任。
                用户承诺身体健康，无心脏病、高血压、癫痫、精神类疾病、心理障碍等不适合使用本软件的情形，并仅在安全、私密、非危险环境下使用软件。因用户健康状况、使用场景不当或操作失误造成的一切人身及财产损失，均由用户自行承担。
                本软件不收集、不上传、不存储用户隐私及API信息，所有数据交互均在用户设备与第三方AI平台之间直接发生，开发组无法访问、亦不承担相关数据安全责任。
                用户不得对本软件进行破解、反编译、篡改、反向工程、商用、私自传播等未经授权的行为，违者自行承担全部法律责任。
                因第三方API故障、网络波动、政策变化、不可抗力等不可控因素导致软件无法正常使用，开发组不承担任何违约或赔偿责任。
                本声明适用中华人民共和国法律。用户与开发组因本软件产生的任何争议，应协商解决；协商不成的，由安夏开发组所在地人民法院管辖。
            """.trimIndent())

        if (isMandatory) {
            // Only this button stores the flag, so agreement is asked again on every launch until
            // it is pressed.
            dialogBuilder.setPositiveButton("我已阅读并同意") { _, _ ->
                prefs.edit().putBoolean(KEY_IS_AGREED, true).apply()
            }
            dialogBuilder.setNegativeButton("不同意并退出") { _, _ ->
                finish()
            }
            // Blocks back-press and outside taps, leaving agree or exit as the only ways out.
            dialogBuilder.setCancelable(false)
        } else {
            // The read-only view has just a close button and stays cancelable, so agreement state
            // is never touched here.
            dialogBuilder.setNegativeButton("关闭") { dialog, _ ->
                dialog.dismiss()
            }
            dialogBuilder.setCancelable(true)
        }

        dialogBuilder.show()
    }
}
