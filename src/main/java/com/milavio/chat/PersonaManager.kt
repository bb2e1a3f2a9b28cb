/*
 * Keeps personas in an insertion-ordered map shared across the app, together with the selected id.
 * loadFromJson reads the data.prompts object and swaps the map in only if every entry yields a
 * named persona. saveCurrentDataToDisk writes the map back in that same data.prompts shape, so
 * loadJsonFromDisk can read it at the next start.
 */
package com.milavio.chat

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File

/**
 * Holds the loaded personas in memory; the last imported or edited set is kept on disk as a
 * persona file and read back at start.
 */
object PersonaManager {
    private const val FILE_NAME = "personas.json"

    /**
     * Edits made directly to this map are not saved; updatePersona saves.
     */
    @JvmField
    val personaMap = LinkedHashMap<String, PersonaInfo>()

    /**
     * Not persisted. If the map lacks this id, getCurrentPersona returns null and requests carry
     * no persona text.
     */
    @JvmField
    var currentPersonaId = "sister-high"

    fun getPersonaMap(): Map<String, PersonaInfo> = personaMap

    fun setCurrentPersonaId(id: String) {
        currentPersonaId = id
    }

    fun getCurrentPersona(): PersonaInfo? = personaMap[currentPersonaId]

    // 解析人设文件，成功才替换当前人设
    fun loadFromJson(json: String): Boolean {
        // A missing level, a wrong type or bad JSON throws and returns false, leaving the current
        // map untouched.
        return try {
            val prompts = JsonParser.parseString(json).asJsonObject
                .getAsJsonObject("data").getAsJsonObject("prompts")
            val gson = Gson()
            val loaded = LinkedHashMap<String, PersonaInfo>()
            for ((id, value) in prompts.entrySet()) {
                val info: PersonaInfo? = gson.fromJson(value, PersonaEntry::class.java).data
                // One entry without data or a name rejects the whole file.
                if (info?.name == null) return false
                loaded[id] = info
            }
            // Clearing only after every entry has parsed keeps the swap all-or-nothing.
            personaMap.clear()
            personaMap.putAll(loaded)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun saveJsonToDisk(context: Context, json: String) {
        File(context.filesDir, FILE_NAME).writeText(json)
    }

    fun loadJsonFromDisk(context: Context) {
        val file = File(context.filesDir, FILE_NAME)
        // A missing file leaves the map as it is, and a bad file is ignored.
        if (file.exists()) loadFromJson(file.readText())
    }

    fun saveCurrentDataToDisk(context: Context) {
        val prompts = personaMap.mapValues { PromptWrapper(it.value) }
        saveJsonToDisk(context, Gson().toJson(SaveFileData(DataWrapper(prompts))))
    }

    /**
     * Every edit rewrites the whole persona file.
     */
    fun updatePersona(context: Context, id: String, data: PersonaInfo) {
        personaMap[id] = data
        saveCurrentDataToDisk(context)
    }
}
