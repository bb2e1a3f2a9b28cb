package com.milavio.chat

// 顶层结构：{ "data": [ ...模型列表... ] }
data class ModelResponse(
    val data: List<ModelInfo>
)
