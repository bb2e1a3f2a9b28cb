package com.milavio.chat

// 人设内容
data class PersonaInfo(
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val creatorNotes: String
)
