/*
 * Shows a short toast confirming that the chat history was exported.
 */
package com.milavio.chat

import android.widget.Toast

internal class ExportChatHistorySuccessToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "✅ 聊天记录已导出", Toast.LENGTH_SHORT).show()
    }
}
