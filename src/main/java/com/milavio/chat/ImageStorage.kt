/*
 * Copies the content behind a picked URI into a new file in filesDir named by the current
 * millisecond, and returns its absolute path, or null on any failure.
 */
package com.milavio.chat

import android.content.Context
import android.net.Uri

import java.io.File

/**
 * Copies the picked image into filesDir and returns the copy's path, or null when it can't be read.
 */
fun saveImageToInternalStorage(context: Context, uri: Uri): String? {
    return try {
        val file = File(context.filesDir, "img_${System.currentTimeMillis()}.jpg")
        // This return comes before outputStream opens the file, so nothing is written to disk.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
