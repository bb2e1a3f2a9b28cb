/*
 * Shows a short toast saying that the import file is not valid chat history.
 */
package com.milavio.chat

import android.widget.Toast

internal class ImportChatHistoryInvalidToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "❌ 文件格式错误，不是有效的聊天记录", Toast.LENGTH_SHORT).show()
    }
}
