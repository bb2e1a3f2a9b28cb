/*
 * Shows the maximum-interval slider's value in hours on the given TextView; touch events are
 * ignored.
 */
package com.milavio.chat

import android.widget.SeekBar
import android.widget.TextView

// 最大间隔
internal class MaxIntervalSeekListener(
    private val tvMax: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {

        // Position 0 displays as 1 hour, so the label never reads zero.
        val max = if (progress == 0) 1 else progress
        tvMax.text = "最大间隔: $max 小时 (防止失踪)"

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

}
