/*
 * Shows a short toast saying that the chosen import file is empty.
 */
package com.milavio.chat

import android.widget.Toast

internal class ImportChatHistoryEmptyToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "❌ 文件为空", Toast.LENGTH_SHORT).show()
    }
}
