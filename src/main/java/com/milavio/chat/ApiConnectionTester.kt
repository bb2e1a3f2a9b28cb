/*
 * Sends one non-streaming chat request with a fixed test prompt to the given endpoint and model,
 * and returns the response.
 */
package com.milavio.chat

/**
 * api测试
 */
internal class ApiConnectionTester(
    private val formattedUrl: String,
    private val modelName: String,
    private val apiKey: String,
) {
    suspend fun fetch(): ChatResponse {
        val service = RetrofitClient.create(formattedUrl)

        val request = ChatRequest(
            model = modelName,
            messages = listOf(Message("user", "系统测试，请仅回复数字1")),
            stream = false
        )

        // The key goes in as a Bearer authorization value.
        return service.chatCompletions("Bearer $apiKey", request)
    }

}
