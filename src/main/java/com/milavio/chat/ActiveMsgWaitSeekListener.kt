/*
 * Shows the initial-wait slider's value as minutes on the given TextView; touch events are
 * ignored.
 */
package com.milavio.chat

import android.widget.SeekBar
import android.widget.TextView

// 消息时长监听器
internal class ActiveMsgWaitSeekListener(
    private val tvInit: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Position 0 displays as 1, so the label never shows zero.
        val init = if (progress == 0) 1 else progress
        tvInit.text = "初始等待: $init 分钟 (发完消息后等多久)"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

}
