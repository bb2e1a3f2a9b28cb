/*
 * Shows a short toast confirming that the chat history was cleared.
 */
package com.milavio.chat

import android.widget.Toast

internal class ClearChatHistorySuccessToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "✅ 聊天记录已清空", Toast.LENGTH_SHORT).show()
    }
}
