/*
 * Shows a short toast saying that exporting chat history failed, followed by the exception's
 * message.
 */
package com.milavio.chat

import android.widget.Toast

internal class ExportChatHistoryErrorToast(
    private val activity: SettingsActivity,
    private val e: Exception
) {
    fun show() {
        Toast.makeText(activity, "❌ 导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
