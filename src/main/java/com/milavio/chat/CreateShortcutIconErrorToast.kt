/*
 * Shows a short toast saying that the shortcut icon image failed to load.
 */
package com.milavio.chat

import android.widget.Toast

internal class CreateShortcutIconErrorToast(
    private val activity: SettingsActivity
) {
    fun show() {
        Toast.makeText(activity, "❌ 图片加载失败", Toast.LENGTH_SHORT).show()
    }
}
