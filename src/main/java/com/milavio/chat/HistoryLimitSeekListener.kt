/*
 * Mirrors the history-limit slider into a label showing how many recent entries are kept; touch
 * events are ignored.
 */
package com.milavio.chat

import android.widget.SeekBar
import android.widget.TextView

// 历史记录滑块监听器, 保留最近条数
internal class HistoryLimitSeekListener(
    private val textView: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Progress is shown as it is, including 0.
        textView.text = "当前保留最近: $progress 条"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
