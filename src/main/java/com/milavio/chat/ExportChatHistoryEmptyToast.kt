/*
 * Shows a short toast saying there is no chat history to export.
 */
package com.milavio.chat

import android.widget.Toast

internal class ExportChatHistoryEmptyToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "没有聊天记录可导出", Toast.LENGTH_SHORT).show()
    }
}
