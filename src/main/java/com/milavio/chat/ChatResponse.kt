/*
 * Gson target for a reply; choices and message may each be null.
 */
package com.milavio.chat

// { "choices": [ { "message": { "role": ..., "content": ... } } ] }
data class ChatResponse(
    val choices: List<Choice>?
) {
    data class Choice(val message: Message?)
}
