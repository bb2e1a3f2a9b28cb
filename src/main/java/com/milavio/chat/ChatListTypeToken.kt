/*
 * Captures the generic list-of-nullable-Message type so that Gson can deserialize a chat list.
 */
package com.milavio.chat

import com.google.gson.reflect.TypeToken

internal class ChatListTypeToken : TypeToken<MutableList<Message?>?>() {

}
