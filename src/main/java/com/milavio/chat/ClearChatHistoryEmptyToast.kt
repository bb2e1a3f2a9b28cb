/*
 * Shows a short toast saying there is no chat history to clear.
 */
package com.milavio.chat

import android.widget.Toast

internal class ClearChatHistoryEmptyToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "没有聊天记录可清除", Toast.LENGTH_SHORT).show()
    }
}
