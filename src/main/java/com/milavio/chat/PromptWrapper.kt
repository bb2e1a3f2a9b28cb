package com.milavio.chat

// 导出时每个人设的包装
data class PromptWrapper(
    val data: PersonaInfo
)
