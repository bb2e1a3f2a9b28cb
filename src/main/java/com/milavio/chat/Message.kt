/*
 * Holds one chat entry; timestamp defaults to creation time in epoch milliseconds.
 */
package com.milavio.chat

data class Message(
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val replyContent: String? = null,
    val imagePath: String? = null // 表情包的本地路径
)
