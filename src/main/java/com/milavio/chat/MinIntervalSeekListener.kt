/*
 * Shows the minimum-interval slider's value in seconds on the given TextView; touch events are
 * ignored.
 */
package com.milavio.chat

import android.widget.SeekBar
import android.widget.TextView

// 最小间隔
internal class MinIntervalSeekListener(
    private val tvMin: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Unlike the wait and maximum listeners, 0 is shown unchanged.
        tvMin.text = "最小间隔: $progress 秒 (防止刷屏)"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

}
