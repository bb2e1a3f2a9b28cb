/*
 * Drives the persona and memory management screen through Robolectric and checks the persisted
 * results. Each test builds the activity after loading two personas, "a" and "b", into the shared
 * PersonaManager. Clicks on RecyclerView rows open dialogs, and the inherited press, dialog and
 * toast helpers answer and inspect them. Assertions then read PersonaManager, MemoryHelper, the
 * chat history file or personas.json. Because of this, edits and deletes must reach disk before
 * the dialog closes.
 */
package com.milavio.chat

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SaveManagementTest : ScreenTest() {
    /**
     * The personas are loaded before the activity is built, so the list binds rows for "a" at
     * position 0 and "b" at position 1.
     */
    private fun open(): SaveManagementActivity {
        PersonaManager.loadFromJson(personaJson("a", "b"))
        return Robolectric.buildActivity(SaveManagementActivity::class.java).setup().get()
    }

    /**
     * The !! fails the test when the row has no bound view holder, so only positions that were
     * laid out can be asked for.
     */
    private fun SaveManagementActivity.row(list: Int, position: Int) =
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!

    private fun personaRow(activity: SaveManagementActivity, position: Int) =
        activity.row(R.id.rvPersonaList, position) as PersonaSaveAdapter.ViewHolder

    private fun fill(vararg texts: Pair<Int, String>) = texts.forEach { (id, text) -> dialog().findViewById<EditText>(id).setText(text) }

    /**
     * The on-disk copy is read back to show that each change was written out, not only kept in
     * memory.
     */
    private fun savedFile() = File(app.filesDir, "personas.json").readText()

    @Test
    fun rowsShowPersonasAndApplyKeepsOrClearsHistory() {
        val activity = open()
        assertEquals("名b", personaRow(activity, 1).tvName.text)
        assertEquals("描述b", personaRow(activity, 1).tvDesc.text)
        // The history file is created first so the test can tell whether applying a persona keeps
        // it or deletes it.
        historyFile.writeText("[]")
        personaRow(activity, 1).itemView.performClick()
        press(BUTTON_NEGATIVE)
        assertEquals("b", PersonaManager.currentPersonaId)
        assertTrue(activity.isFinishing)
        assertTrue(historyFile.exists())

        val second = open()
        personaRow(second, 0).itemView.performClick()
        press(BUTTON_POSITIVE)
        assertEquals("a", PersonaManager.currentPersonaId)
        // The deletion finishes off the main looper, so the test polls for it instead of asserting
        // at once.
        idleUntil("history cleared") { !historyFile.exists() }
    }

    @Test
    fun addPersonaNeedsNameAndDescription() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnAddPersona).performClick()
        // A name of only spaces counts as empty, so the dialog stays open and no persona is added.
        fill(R.id.etPersonaName to "  ", R.id.etPersonaDesc to "只有描述")
        press(BUTTON_POSITIVE)
        assertEquals("名字和描述不能为空哦", toast())
        assertEquals(2, PersonaManager.personaMap.size)
        assertTrue(dialog().isShowing)

        // The description typed in the first attempt is still in its field, so the new persona
        // takes it, and scenario and creator notes stay empty.
        fill(R.id.etPersonaName to "新人", R.id.etPersonaPersonality to "活泼")
        press(BUTTON_POSITIVE)
        assertFalse(dialog().isShowing)
        // last() assumes the map keeps insertion order, so the newly added persona comes last.
        val added = PersonaManager.personaMap.values.last()
        assertEquals(PersonaInfo("新人", "只有描述", "活泼", "", ""), added)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvPersonaList).adapter!!.itemCount)
        assertTrue(savedFile().contains("只有描述"))
    }

    @Test
    fun editAndDeleteSaveAtOnce() {
        val activity = open()
        personaRow(activity, 0).ivMore.performClick()
        assertEquals("名a", dialog().findViewById<EditText>(R.id.etPersonaName).text.toString())
        fill(R.id.etPersonaDesc to "改过的描述")
        press(BUTTON_POSITIVE)
        assertEquals("改过的描述", PersonaManager.personaMap["a"]!!.description)
        assertTrue(savedFile().contains("改过的描述"))

        // "a" is made current before it is deleted, so the deletion has to move the current
        // persona to the remaining "b".
        PersonaManager.currentPersonaId = "a"
        personaRow(activity, 0).ivMore.performClick()
        // The neutral button opens the delete confirmation, and the positive button of that second
        // dialog confirms it.
        press(BUTTON_NEUTRAL)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("b"), PersonaManager.personaMap.keys.toList())
        assertEquals("b", PersonaManager.currentPersonaId)
        assertFalse(savedFile().contains("名a"))
    }

    @Test
    fun memoriesCanBeEditedAndDeleted() {
        val helper = MemoryHelper(app)
        helper.addMemory("喜欢猫")
        helper.addMemory("讨厌下雨")
        val activity = open()
        // Memory rows appear in the order the memories were added, so row 0 is the first one.
        activity.row(R.id.rvMemoryList, 0).itemView.performClick()
        dialog().findViewById<EditText>(R.id.etMemoryContent).setText("")
        dialog().findViewById<Button>(R.id.btnConfirm).performClick()
        assertEquals("内容不能为空", toast())
        dialog().findViewById<EditText>(R.id.etMemoryContent).setText("喜欢狗")
        dialog().findViewById<Button>(R.id.btnConfirm).performClick()
        assertEquals("喜欢狗", helper.getAllMemories()[0])

        activity.row(R.id.rvMemoryList, 1).itemView.performClick()
        dialog().findViewById<Button>(R.id.btnDelete).performClick()
        assertEquals(listOf("喜欢狗"), helper.getAllMemories())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rvMemoryList).adapter!!.itemCount)
    }

    @Test
    fun exportedPersonasImportBackTheSame() {
        val activity = open()
        // toMap() takes a separate snapshot, so the clear() below does not empty the expected
        // value.
        val before = PersonaManager.personaMap.toMap()
        val out = File(app.cacheDir, "export.json")
        activity.findViewById<Button>(R.id.btnExportPersona).performClick()
        answer(activity, Intent().setData(Uri.fromFile(out)))
        awaitToast("✅ 人设已导出")

        PersonaManager.personaMap.clear()
        // The import goes through HomeActivity's button, so the round trip checks that both
        // screens use the same file format.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnGengduo).performClick()
        answer(home, Intent().setData(Uri.fromFile(out)))
        assertEquals(before, PersonaManager.personaMap)
    }
}
