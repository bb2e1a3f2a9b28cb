/*
 * Callback the adapter invokes on long-press, passing the pressed card view.
 */
package com.milavio.chat

import android.view.View

interface OnMessageMenuListener {
    // position 是消息在列表中的位置
    fun onMessageMenuClick(view: View, message: Message, position: Int)
}
