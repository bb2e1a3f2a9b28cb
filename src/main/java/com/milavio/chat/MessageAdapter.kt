/*
 * Binds Message objects into RecyclerView rows of one layout, showing either a sticker image or
 * text, with a bubble colour and side chosen by role. System messages holding "{system:" are
 * collapsed to zero height. A time label appears on the first row and after gaps longer than three
 * minutes, and it is worded relative to today. Long-press sends the message to the optional menu
 * listener, and triggerReply lets outside code pass the message at a position to the reply
 * listener.
 */
package com.milavio.chat

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * The list is read on every bind, so callers must notify the adapter after changing it.
 */
class MessageAdapter(
    private val messages: List<Message>, 
    private val listener: OnReplyListener,
    private val menuListener: OnMessageMenuListener? = null
) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.cardView)
        val textView: TextView = view.findViewById(R.id.tvMessage)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvReplyPreview: TextView = view.findViewById(R.id.tvReplyPreview)
        val ivSticker: ImageView = view.findViewById(R.id.ivSticker)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]

        // --- 强制重置可见性状态 ---
        // 每次绑定先重置为可见，防止 View 复用导致消息消失
        holder.itemView.visibility = View.VISIBLE
        val layoutParams = holder.itemView.layoutParams
        // 恢复高度 (因为之前隐藏时可能设为了 0)
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT 
        // -----------------------------------

        // 隐藏系统指令消息
        if (message.role == "system" && message.content.contains("{system:")) {
            holder.itemView.visibility = View.GONE
            layoutParams.height = 0 // 彻底隐身
            return
        }

        // --- 图片显示逻辑 ---
        if (message.imagePath != null) {
            // 1. 强制隐藏文字
            holder.textView.visibility = View.GONE
            // 2. 强制显示图片
            holder.ivSticker.visibility = View.VISIBLE
            
            // 3. 使用 decodeFile 直接读取
            val bitmap = BitmapFactory.decodeFile(message.imagePath)
            // decodeFile yields null for a missing or undecodable file, which falls back to a
            // platform placeholder icon.
            if (bitmap != null) {
                holder.ivSticker.setImageBitmap(bitmap)
            } else {
                // 解码失败
                holder.ivSticker.setImageResource(android.R.drawable.ic_menu_report_image)
            }
        } else {
            // --- 文字模式 ---
            holder.textView.visibility = View.VISIBLE
            holder.ivSticker.visibility = View.GONE
            holder.textView.text = message.content
        }

        // --- 时间逻辑 ---
        if (position != 0) {
            val prevMsg = messages[position - 1]
            // Integer division truncates: a 3 min 59 s gap gives 3 and hides the label, while 4
            // min gives 4 and shows it; a negative gap from out-of-order timestamps also hides it.
            if ((message.timestamp - prevMsg.timestamp) / 1000 / 60 > 3) {
                holder.tvTime.text = formatSmartTime(message.timestamp)
                holder.tvTime.visibility = View.VISIBLE
            } else {
                holder.tvTime.visibility = View.GONE
            }
        } else {
            // The first row always shows its time because there is no earlier message to compare
            // with.
            holder.tvTime.text = formatSmartTime(message.timestamp)
            holder.tvTime.visibility = View.VISIBLE
        }

        // --- 布局样式逻辑 ---
        val params = holder.cardView.layoutParams as ConstraintLayout.LayoutParams
        
        // 气泡最大宽度为屏幕宽度的 80%
        val maxWidth = (holder.itemView.resources.displayMetrics.widthPixels * 0.8).toInt()
        params.matchConstraintMaxWidth = maxWidth

        if (message.role == "user") {
            holder.cardView.setCardBackgroundColor(Color.parseColor("#996669"))
            holder.textView.setTextColor(Color.WHITE)
            holder.tvReplyPreview.setTextColor(Color.parseColor("#DDDDDD"))
            // With the card constrained to both sides, a bias of 1.0 pushes it to the end edge and
            // 0.0 to the start edge.
            params.horizontalBias = 1.0f // 靠右
        } else {
            holder.cardView.setCardBackgroundColor(Color.parseColor("#FFFBFF"))
            holder.textView.setTextColor(Color.BLACK)
            holder.tvReplyPreview.setTextColor(Color.parseColor("#666666"))
            params.horizontalBias = 0.0f // 靠左
        }
        // Assigning the params back makes the view request a new layout with the changed width cap
        // and bias.
        holder.cardView.layoutParams = params

        // --- 引用回复 ---
        if (!message.replyContent.isNullOrBlank()) {
            holder.tvReplyPreview.text = "“${message.replyContent}”"
            holder.tvReplyPreview.visibility = View.VISIBLE
        } else {
            holder.tvReplyPreview.visibility = View.GONE
        }

        // 长按菜单
        holder.cardView.setOnLongClickListener {
            // adapterPosition is read at press time, so it reflects moves since binding and can be
            // -1 while the item is being removed.
            menuListener?.onMessageMenuClick(it, message, holder.adapterPosition)
            // Returning true consumes the long press so no click follows.
            true
        }
    }

    override fun getItemCount() = messages.size

    // 智能时间格式化
    private fun formatSmartTime(timestamp: Long): String {
        val today = Instant.now().atZone(ZoneId.systemDefault()).toLocalDate()
        val msgDate = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
        val msgTime = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime()

        return if (msgDate.isEqual(today)) {
            // 今天 -> HH:mm
            msgTime.format(DateTimeFormatter.ofPattern("HH:mm"))
        } else {
            // The yesterday check comes first. A message from the day before across a new year
            // still reads 昨天, but one from 3 days earlier across that boundary takes the full-year
            // branch.
            val daysBetween = ChronoUnit.DAYS.between(msgDate, today)
            val yearNow = today.year
            val yearMsg = msgDate.year

            when {
                // 昨天 -> 昨天
                daysBetween == 1L -> "昨天"
                
                // 这个星期内 (且是今年) -> 周一 / 周二
                (yearNow == yearMsg && daysBetween < 7) -> {
                    val dayOfWeek = msgTime.dayOfWeek
                    getChineseWeek(dayOfWeek)
                }
                
                // 不是今年 -> yyyy年M月d日
                yearNow != yearMsg -> {
                    msgTime.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
                }
                
                // 今年但超过一周 -> M月d日
                else -> {
                    msgTime.format(DateTimeFormatter.ofPattern("M月d日"))
                }
            }
        }
    }

    private fun getChineseWeek(day: DayOfWeek): String {
        // The when covers every DayOfWeek constant, so no else branch is required.
        return when(day) {
            DayOfWeek.MONDAY -> "周一"
            DayOfWeek.TUESDAY -> "周二"
            DayOfWeek.WEDNESDAY -> "周三"
            DayOfWeek.THURSDAY -> "周四"
            DayOfWeek.FRIDAY -> "周五"
            DayOfWeek.SATURDAY -> "周六"
            DayOfWeek.SUNDAY -> "周日"
        }
    }

    fun triggerReply(position: Int) {
        // Positions outside the list, such as -1, are ignored without calling the listener.
        if (position in messages.indices) {
            listener.onReply(messages[position])
        }
    }
}
