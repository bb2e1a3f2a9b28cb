package com.milavio.chat

// 单个模型的信息结构
data class ModelInfo(
    val id: String,          // 模型ID
    val `object`: String,
    val owned_by: String
)
