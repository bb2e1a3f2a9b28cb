/*
 * This screen's agree checkbox drives a QR-code dialog. Checking it builds the dialog once and
 * shows it, unchecking it dismisses the dialog, and the dialog is dismissed again when the
 * activity is destroyed. The up arrow simply finishes the activity.
 */
package com.milavio.chat

import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SponsorActivity : AppCompatActivity() {
    /**
     * Null until the first check, then reused, so repeated toggling shows the same dialog
     * instance.
     */
    private var qrDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsor)

        // 开启顶部返回导航
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<CheckBox>(R.id.cbAgree).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // 勾选变为 True：弹窗展示二维码
                showQrCodeDialog()
            } else {
                // 勾选变为 False：隐藏
                qrDialog?.dismiss()
            }
        }
    }

    private fun showQrCodeDialog() {
        // 懒加载，只生成一次弹窗实例
        if (qrDialog == null) {
            val imageView = ImageView(this).apply {
                // 赞助二维码图片
                setImageResource(R.drawable.wx_pay)
            }
            qrDialog = AlertDialog.Builder(this)
                .setTitle("支持我们")
                .setView(imageView)
                .setNegativeButton("关闭", null)
                .create()
        }
        qrDialog?.show()
    }

    override fun onDestroy() {
        // Dismissing here keeps a showing dialog from staying attached after the activity ends.
        qrDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Returning true reports the up navigation as handled.
        return true
    }
}
