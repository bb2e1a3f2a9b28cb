/*
 * Keeps a list of short text memories in private shared preferences as one newline-joined string.
 * Each method reads the whole list, changes a copy and writes the whole list back. New entries get
 * a date prefix. Removal and update pick the first entry that contains a given substring, or
 * removal takes a 1-based position that matches the numbers in the text built for the AI.
 */
package com.milavio.chat

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MemoryHelper(context: Context) {
    private val prefs = context.getSharedPreferences("YukiMemory", Context.MODE_PRIVATE)
    private val keyList = "memory_list" // 所有记忆用换行符拼成一个字符串存放
    
    // 生成当前日期，如 yy年M月d日
    private fun getTimestamp(): String {
        // The pattern gives a two-digit year and an unpadded month and day, followed by the
        // Chinese date characters.
        val sdf = SimpleDateFormat("yy年M月d日", Locale.getDefault())
        return sdf.format(Date())
    }

    // 获取所有记忆
    fun getAllMemories(): List<String> {
        // The empty default, plus the null guard, means a missing key reads as no memories.
        val content = prefs.getString(keyList, "") ?: ""
        if (content.isBlank()) return emptyList()
        // Blank pieces are dropped, so stray or trailing newlines never produce empty entries;
        // content that itself holds a newline comes back as several entries.
        return content.split("\n").filter { it.isNotBlank() }
    }

    // 添加一条记忆
    // 添加记忆时，加上日期前缀
    fun addMemory(content: String) {
        val list = getAllMemories().toMutableList()
        
        // 格式：日期 内容
        val newItem = "${getTimestamp()} $content"
        
        // Appending puts the newest memory last, so it gets the highest number in
        // getFormattedMemoriesForAI.
        list.add(newItem)
        saveList(list)
    }

    // 删除记忆 (通过内容模糊匹配删除)
    fun deleteMemory(content: String) {
        val list = getAllMemories().toMutableList()
        // 找到包含该关键词的第一条记忆并删除
        val index = list.indexOfFirst { it.contains(content) }
        if (index != -1) {
            list.removeAt(index)
            saveList(list)
        }
    }

    fun deleteMemory(index: Int) {
        val list = getAllMemories().toMutableList()
        // Positions are 1-based: with 3 entries, 3 removes list[2], while 0 or 4 change nothing.
        if (index > 0 && index <= list.size) {
            list.removeAt(index - 1) // index 从 1 开始
            saveList(list)
        }
    }

    fun updateMemory(oldContent: String, newContent: String) {
        val list = getAllMemories().toMutableList()
        val index = list.indexOfFirst { it.contains(oldContent) }
        if (index != -1) {
            // The whole entry is replaced by newContent as given, with no date prefix added,
            // unlike addMemory.
            list[index] = newContent // 直接替换
            saveList(list)
        }
    }

    // 给 AI 看的带编号记忆列表
    fun getFormattedMemoriesForAI(): String {
        val list = getAllMemories() // 这里获取的是原始列表
        if (list.isEmpty()) return "(暂无记忆)"
        
        val sb = StringBuilder()
        list.forEachIndexed { index, content ->
            sb.appendLine("${index + 1}. $content")
        }
        return sb.toString()
    }

    private fun saveList(list: List<String>) {
        // 用换行符把它们拼成一个大字符串存进去
        prefs.edit().putString(keyList, list.joinToString("\n")).apply()
    }
}
