/*
 * Builds a new Gson-backed ApiService on each call, for whatever base URL is given; model listing
 * goes through FetchModelListRequest.
 */
package com.milavio.chat

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // baseUrl 必须以 / 结尾
    fun create(baseUrl: String): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    suspend fun fetchModels(baseUrl: String, apiKey: String): ModelResponse =
        FetchModelListRequest(baseUrl, apiKey).fetch()
}
