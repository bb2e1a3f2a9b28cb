/*
 * Waits 300 ms, then shows a dialog asking the user to allow ignoring battery optimization; the
 * confirm button calls back into the activity, and cancel just closes the dialog.
 */
package com.milavio.chat

import android.app.AlertDialog

import kotlinx.coroutines.delay

/**
 * 电池优化提醒
 */
internal class BatteryOptimizationPrompt(
    private val activity: SettingsActivity,
) {
    /**
     * 延迟后弹出忽略电池优化的提示
     */
    suspend fun show() {
        // 稍微延迟一下，别太突兀,自动弹个框优化防休眠
        delay(300)

        AlertDialog.Builder(activity)
            .setTitle("保持Ta的生命力")
            .setMessage("为了防止Ta在后台沉睡，建议允许Ta忽略电池优化，这样Ta就不会随意被打断了。")
            .setPositiveButton("去设置") { _, _ ->
                activity.requestIgnoreBatteryOptimization()
            }
            .setNegativeButton("取消", null)
            .show()
    }

}
