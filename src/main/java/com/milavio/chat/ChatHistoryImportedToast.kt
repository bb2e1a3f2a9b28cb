/*
 * Shows a short toast on the settings activity confirming that chat history was imported.
 */
package com.milavio.chat

import android.widget.Toast

// 历史文件导入成功
internal class ChatHistoryImportedToast(
    private val activity: SettingsActivity,
) {
    fun show() {
        Toast.makeText(activity, "✅ 聊天记录已导入", Toast.LENGTH_SHORT).show()
    }
}
