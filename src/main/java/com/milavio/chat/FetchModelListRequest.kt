/*
 * Creates a Retrofit service for the formatted URL, then suspends while fetching the model list,
 * passing the key with a Bearer prefix.
 */
package com.milavio.chat

internal class FetchModelListRequest(
    private val formattedUrl: String,
    private val apiKey: String
) {

    suspend fun fetch(): ModelResponse {
        val service = RetrofitClient.create(formattedUrl)
        return service.getModels("Bearer $apiKey")
    }
}
