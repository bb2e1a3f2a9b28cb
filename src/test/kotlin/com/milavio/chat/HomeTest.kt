/*
 * Checks the launcher screen under Robolectric. It covers launcher registration, night mode taken
 * from prefs, persona loading from the saved file, and the agreement dialog, whose flag is kept in
 * its own prefs file. It also covers persona import through the more button, the navigation
 * buttons, and the developer and sponsor screens. The tests rely on the shared dialog, press,
 * toast, answer and file helpers.
 */
package com.milavio.chat

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : ScreenTest() {
    /**
     * Reads the agreement flag straight from its prefs file, independently of HomeActivity.
     */
    private fun agreed() = app.getSharedPreferences("app_prefs_agreement", 0).getBoolean("is_user_agreed", false)

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun startsFromLauncherWithNightModePersonasAndAgreement() {
        // Dark-mode index 1 is expected to map to MODE_NIGHT_YES at startup.
        prefs.edit().putInt("key_dark_mode", 1).apply()
        File(app.filesDir, "personas.json").writeText(personaJson("a", "b"))
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).single().activityInfo.name
        assertEquals(HomeActivity::class.java.name, launcher)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(setOf("a", "b"), PersonaManager.personaMap.keys)
        assertTrue(dialog().isShowing)
        press(BUTTON_POSITIVE)
        assertTrue(agreed())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun declineClosesAndAsksAgainNextStart() {
        val activity = home()
        press(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(agreed())
        home()
        assertTrue(dialog().isShowing)
    }

    @Test
    fun agreementIsViewOnlyAndHelpCopiesNumber() {
        val activity = home()
        press(BUTTON_POSITIVE)
        app.getSharedPreferences("app_prefs_agreement", 0).edit().clear().apply()
        activity.findViewById<TextView>(R.id.tvUserAgreement).performClick()
        val view = dialog() as androidx.appcompat.app.AlertDialog
        assertFalse(view.getButton(BUTTON_POSITIVE).isShown)
        press(BUTTON_NEGATIVE)
        assertFalse(agreed())
        activity.findViewById<TextView>(R.id.tvHelp).performClick()
        press(BUTTON_POSITIVE)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("1234567890", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun moreImportsPersonaFileKeptForNextStart() {
        val activity = home()
        PersonaManager.currentPersonaId = "other"
        activity.findViewById<Button>(R.id.btnGengduo).performClick()
        answer(activity, Intent().setData(file("p.json", personaJson("x", "sister-high"))))
        assertEquals("人设导入成功！共加载 2 个人设", toast())
        assertEquals("sister-high", PersonaManager.currentPersonaId)
        PersonaManager.personaMap.clear()
        home()
        assertEquals("名x", PersonaManager.personaMap["x"]!!.name)
    }

    @Test
    fun moreRefusesFileOfAnotherShape() {
        val activity = home()
        for (text in listOf("""{"prompts":{}}""", "not json", """{"data":{"prompts":{"a":{"spec":"x"}}}}""")) {
            activity.findViewById<Button>(R.id.btnGengduo).performClick()
            answer(activity, Intent().setData(file("bad.json", text)))
            assertEquals("JSON解析失败，请检查文件格式", toast())
        }
        assertTrue(PersonaManager.personaMap.isEmpty())
        assertFalse(File(app.filesDir, "personas.json").exists())
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val activity = home()
        mapOf(
            R.id.btnChat to MainActivity::class.java, R.id.btnSettings to SettingsActivity::class.java,
            R.id.btnCundang to SaveManagementActivity::class.java, R.id.tvDevelopers to DeveloperActivity::class.java,
            R.id.tvSupport to SponsorActivity::class.java
        ).forEach { (id, screen) ->
            activity.findViewById<TextView>(id).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun developersListsSix() {
        val activity = Robolectric.buildActivity(DeveloperActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvDevelopers)
        assertEquals(6, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0) as DeveloperActivity.DeveloperAdapter.ViewHolder
        assertEquals("QQ: 10000001", row.tvQq.text)
    }

    @Test
    fun sponsorQrFollowsTheBox() {
        val activity = Robolectric.buildActivity(SponsorActivity::class.java).setup().get()
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())
        val box = activity.findViewById<CheckBox>(R.id.cbAgree)
        box.isChecked = true
        assertTrue(dialog().isShowing)
        box.isChecked = false
        assertFalse(dialog().isShowing)
    }
}
