/*
 * Shows a short toast saying that clearing chat history failed, followed by the exception's
 * message.
 */
package com.milavio.chat

import android.widget.Toast

internal class ClearChatHistoryErrorToast(
    private val activity: SettingsActivity,
    private val e: Exception
) {
    fun show() {
        Toast.makeText(activity, "❌ 清除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
