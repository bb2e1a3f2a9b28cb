package com.milavio.chat

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * api测试
 */
internal class ApiConnectionTester(
    private val formattedUrl: String,
    private val modelName: String,
    private val apiKey: String,
) {
    suspend fun fetch(): ChatResponse {
        // Builds a fresh client from the given URL on every call. Retrofit rejects a base URL that
        // does not end in a slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(formattedUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ApiService::class.java)

        val request = ChatRequest(
            model = modelName,
            messages = listOf(Message("user", "系统测试，请仅回复数字1")),
            stream = false
        )

        // Network and non-success HTTP errors surface as exceptions from this suspend call.
        return service.chatCompletions("Bearer $apiKey", request)
    }

}
