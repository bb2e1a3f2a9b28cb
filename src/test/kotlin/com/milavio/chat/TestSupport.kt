/*
 * Shared Robolectric base for the screen tests. It resets PersonaManager's global state before
 * each test and the app-wide night mode after it, because both outlive a single activity. Its
 * helpers run the main looper, poll for results from background threads, read the latest toast and
 * dialog, answer activity results, and write fixture files into cacheDir.
 */
package com.milavio.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shared set-up and helpers for the screen tests. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(SettingsActivity.PREF_NAME, Context.MODE_PRIVATE)
    /**
     * The same chat history file that the screens read and write, so tests can seed it or check
     * that it was deleted.
     */
    val historyFile get() = File(app.filesDir, "chat_history.json")

    @Before
    fun resetPersonas() {
        PersonaManager.personaMap.clear()
        PersonaManager.currentPersonaId = "sister-high"
    }

    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets work on real threads (IO, HTTP) finish and resume on the main looper. */
    fun idleUntil(what: String = "condition", cond: () -> Boolean) {
        // Waits up to 5000 ms and polls every 10 ms. Each pass runs the main looper so callbacks
        // posted by worker threads can run.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            idle()
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun awaitToast(text: String) = idleUntil("toast $text") { toast() == text }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * getButton exists only on the two AlertDialog classes, so both are matched, and any other
     * dialog gets no click.
     */
    fun press(which: Int) {
        when (val d = dialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    fun file(name: String, text: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    /**
     * Every call writes to the same pic.png, so each call replaces the previous image.
     */
    fun png(width: Int = 8, height: Int = 4): Uri = Uri.fromFile(File(app.cacheDir, "pic.png").apply {
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** Answers the file picker or system screen the activity opened last. */
    fun answer(activity: Activity, data: Intent? = null, code: Int = Activity.RESULT_OK): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, code, data)
        idle()
        return started.intent
    }

    /**
     * For the id "a", this builds a prompt entry with name "名a" and description "描述a", plus a
     * fixed personality and scenario and empty creator notes.
     */
    fun personaJson(vararg ids: String) = """{"data":{"prompts":{${ids.joinToString(",") {
        "\"$it\":{\"data\":{\"name\":\"名$it\",\"description\":\"描述$it\",\"personality\":\"性格\",\"scenario\":\"场景\",\"creatorNotes\":\"\"}}"
    }}}}}"""
}
