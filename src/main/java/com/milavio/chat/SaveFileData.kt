package com.milavio.chat

// 人设文件顶层结构：{ "data": { "prompts": ... } }
data class SaveFileData(
    val data: DataWrapper
)
