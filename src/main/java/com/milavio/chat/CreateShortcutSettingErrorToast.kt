/*
 * Shows a short toast saying that a setting failed, followed by the exception's message.
 */
package com.milavio.chat

import android.widget.Toast

internal class CreateShortcutSettingErrorToast(
    private val activity: SettingsActivity,
    private val e: Exception
) {
    fun show() {
        Toast.makeText(activity, "❌ 设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
