package com.milavio.chat

// 外层包装
data class PersonaEntry(
    // spec 可以为空
    val spec: String?, 
    val data: PersonaInfo
)
