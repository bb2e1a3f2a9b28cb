/*
 * Shows a long toast confirming that a desktop shortcut icon was created, naming it with the given
 * name.
 */
package com.milavio.chat

import android.widget.Toast

internal class CreateShortcutCreatedToast(
    private val activity: SettingsActivity,
    private val name: String
) {
    fun show() {
        Toast.makeText(
            activity,
            "✅ 桌面图标 $name 已生成！",
            Toast.LENGTH_LONG
        ).show()
    }
}
