/*
 * Receives the message that MessageAdapter.triggerReply finds at a valid position.
 */
package com.milavio.chat

// 回调接口：某条消息要求回复时触发
interface OnReplyListener {
    fun onReply(message: Message)
}
