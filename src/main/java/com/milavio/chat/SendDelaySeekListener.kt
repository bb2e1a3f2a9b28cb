/*
 * Shows the send-delay slider's value in seconds; touch events are ignored.
 */
package com.milavio.chat

import android.widget.SeekBar
import android.widget.TextView

/**
 * 滑块监听器
 */
internal class SendDelaySeekListener(
    private val textView: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // Position 0 gets its own wording that marks the send as immediate; any other value is
        // shown as plain seconds.
        textView.text = if (progress == 0) {
            "当前延时: 0 秒 (立即发送)"
        } else {
            "当前延时: $progress 秒"
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

}
