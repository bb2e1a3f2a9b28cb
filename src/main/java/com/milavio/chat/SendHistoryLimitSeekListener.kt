/*
 * Restyles the send-history label as the slider moves, picking text colour, wording and weight
 * from the band the count falls in; touch events are ignored.
 */
package com.milavio.chat

import android.graphics.Color
import android.graphics.Typeface
import android.widget.SeekBar
import android.widget.TextView

// 发送历史滑块, 发送给后端的大小
internal class SendHistoryLimitSeekListener(
    private val textView: TextView,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Colour and weight are both set on every call, because each band restyles the same
        // TextView and earlier styling would otherwise persist.
        val defaultColor = Color.parseColor("#333333")
        textView.setTypeface(null, Typeface.NORMAL) // only the 1000+ branch sets it bold

        // Bands are checked in order: up to 100, then 101–200, 201–500 and 501–999, then anything
        // larger. The first band starts at Int.MIN_VALUE, so negative values also get the plain
        // style.
        when (progress) {
            in Int.MIN_VALUE..100 -> {
                // 0-100: 常态
                textView.setTextColor(defaultColor)
                textView.text = "发送时加载最近: $progress 条\n"
            }

            in 101..200 -> {
                // 101-200: 温和警告 (黄色)
                textView.setTextColor(Color.parseColor("#FBC02D"))
                textView.text = "发送时加载最近: $progress 条\n" +
                        "⚠️ 模型压力有点大，响应可能变慢"
            }

            in 201..500 -> {
                // 201-500: 中度威胁 (橙色)
                textView.setTextColor(Color.parseColor("#FF9800"))
                textView.text = "发送时加载最近: $progress 条\n" +
                        "🚨 模型压力较大，可能会出现崩坏/乱码"
            }

            in 501..999 -> {
                // 501-999: 红色动态压迫，每多 50 条多一个感叹号
                textView.setTextColor(Color.parseColor("#D32F2F"))
                // Integer division adds one mark for each full 50 above 500: 549 gives 0, 550
                // gives 1 and 999 gives 9.
                val exCount = (progress - 500) / 50
                // One mark is always present, so 501 shows one mark and 999 shows ten.
                val dynamicEx = "！" + "！".repeat(exCount)

                textView.text = "发送时加载最近: $progress 条\n" +
                        "💀 你不要模型的命了吗$dynamicEx？"
            }

            else -> {
                // 1000+: 极致死亡螺旋 (深红色 + 加粗)
                textView.setTextColor(Color.parseColor("#B71C1C"))
                textView.setTypeface(null, Typeface.BOLD) // 死亡压迫感

                val deathText = "发送时加载最近: $progress 条\n" +
                        "💀 你TM真的不要模型的命了吗！？！？！？！？（尖叫）（尖叫）（尖叫）（阴暗）（爬行）（蠕动）"

                textView.text = deathText
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
