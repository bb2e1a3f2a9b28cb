/*
 * Shows a short toast reporting that an import failed, with the exception's message appended.
 */
package com.milavio.chat

import android.widget.Toast

internal class ImportFailedToast(
    private val activity: SettingsActivity,
    private val e: Exception,
) {
    fun show() {
        Toast.makeText(activity, "❌ 导入失败: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
