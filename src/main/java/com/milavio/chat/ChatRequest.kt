package com.milavio.chat

// Gson 默认不输出 null，所以 enable_thinking 为 null 时不会出现在请求里
data class ChatRequest(
    val model: String,
    val messages: List<Message>,
    val stream: Boolean,
    val enable_thinking: Boolean? = null
)
