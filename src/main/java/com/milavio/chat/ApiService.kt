/*
 * Declares the two Retrofit endpoints, chat completion and model listing. Each takes the full
 * Authorization header value, and RetrofitClient.create builds the implementation.
 */
package com.milavio.chat

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

// OpenAI 兼容接口
interface ApiService {
    @POST("chat/completions")
    suspend fun chatCompletions(
        @Header("Authorization") authorization: String,
        @Body request: ChatRequest
    ): ChatResponse

    @GET("models")
    suspend fun getModels(@Header("Authorization") authorization: String): ModelResponse
}
