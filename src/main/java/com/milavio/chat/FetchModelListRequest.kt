package com.milavio.chat

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class FetchModelListRequest(
    private val formattedUrl: String,
    private val apiKey: String
) {

    /**
     * Builds a fresh Retrofit client on every call; nothing is cached between calls.
     */
    suspend fun fetch(): ModelResponse {
        val retrofit = Retrofit.Builder()
            .baseUrl(formattedUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ApiService::class.java)
        // Non-2xx responses and network failures are thrown to the caller, not returned.
        return service.getModels("Bearer $apiKey")
    }
}
