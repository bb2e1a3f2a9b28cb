package com.milavio.chat

// { "prompts": { "<id>": ... } }
data class DataWrapper(
    val prompts: Map<String, PromptWrapper>
)
