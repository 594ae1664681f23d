/*
 * Robolectric tests of the settings screen: each starts SettingsActivity, drives its views and
 * checks them against a ModelStore on the same application, which reads back what the screen
 * saved. Models come from zips imported through the screen or, in the restart test, from a
 * manifest written before the activity opens.
 */
package me.fensavel.whispertype

import android.app.Activity
import android.net.Uri
import java.io.File
import me.fensavel.whispertype.databinding.ActivitySettingsBinding
import me.fensavel.whispertype.voice.LanguagePolicy
import me.fensavel.whispertype.voice.ModelArtifact
import me.fensavel.whispertype.voice.ModelLayout
import me.fensavel.whispertype.voice.ModelManifest
import me.fensavel.whispertype.voice.ModelSpec
import me.fensavel.whispertype.voice.ModelStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ModelStore(app)
    private val sampleDirectory = File(store.modelsDirectory, "sample")

    private fun open(): Pair<Activity, ActivitySettingsBinding> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity to settingsBinding(activity)
    }

    /**
     * Takes the pair open returns and gives back the message the screen reports, which the tests
     * compare with string resources.
     */
    private fun import(screen: Pair<Activity, ActivitySettingsBinding>, zip: Uri) = importThroughScreen(screen.first, zip)

    /**
     * The default edit changes nothing, so sampleZip() gives the sample folder as it is; tests
     * pass edits that put language or artifacts entries to make the import refuse it.
     */
    private fun sampleZip(edit: JSONObject.() -> Unit = {}) = zipOf(File("stubs/sample-model"), edit)

    @Test
    fun importsAModelAndUsesIt() {
        val screen = open()
        val binding = screen.second

        assertEquals(app.getString(R.string.toast_model_ready), import(screen, sampleZip()))
        assertEquals("Sample tones (stand-in recognizer)", binding.modelPicker.selectedItem)
        assertNotEquals("1", ModelManifest.read(sampleDirectory).generation)
        assertEquals(app.getString(R.string.model_status_installed), binding.modelStatus.text)

        // Installing does not activate: the status says installed until this click makes the
        // picked model the store's active one.
        binding.btnUse.performClick()
        assertEquals("sample", store.active()!!.spec.id)
        assertEquals(app.getString(R.string.model_status_active), binding.modelStatus.text)
    }

    @Test
    fun refusedImportsLeaveTheInstalledModels() {
        val screen = open()
        import(screen, sampleZip())
        // Kept so the last check can show that no refused import reinstalled or restamped the
        // model.
        val generation = ModelManifest.read(sampleDirectory).generation
        val selectable = JSONObject().put("mode", "selectable").put("codes", JSONArray(listOf("en"))).put("defaultCode", "en")

        assertEquals(app.getString(R.string.error_import_invalid), import(screen, sampleZip { put("language", selectable) }))
        assertEquals(app.getString(R.string.error_import_invalid), import(screen, sampleZip { put("artifacts", JSONArray(listOf("missing.onnx"))) }))
        // A file that does not exist fails with the read error, not the invalid-model one.
        assertEquals(app.getString(R.string.error_import_read), import(screen, Uri.fromFile(File("missing.zip"))))
        assertEquals(listOf("sample" to generation), store.installed().map { it.spec.id to it.generation })
    }

    @Test
    fun deleteRemovesTheModel() {
        val screen = open()
        import(screen, sampleZip())

        screen.second.btnDelete.performClick()

        assertFalse(sampleDirectory.exists())
        assertEquals(0, screen.second.modelPicker.count)
    }

    @Test
    fun languageAndSwitchesSurviveARestart() {
        val directory = File(store.modelsDirectory, "multi").apply { mkdirs() }
        val layout = ModelLayout.Whisper("encoder.onnx", "decoder.onnx", "tokens.txt")
        ModelManifest.write(directory, ModelSpec("multi", "Multi", 0, layout, LanguagePolicy.Selectable(listOf("", "en", "de"), ""), listOf(ModelArtifact("tokens.txt", ""))), "1")
        val binding = open().second
        assertEquals(app.getString(R.string.language_auto_detect), binding.languagePicker.selectedItem)

        // Position 2 is "de", as the picker keeps the order of the codes: "", "en", "de".
        binding.languagePicker.setSelection(2)
        // The choice is not saved by setSelection itself; waiting until the store has one keeps
        // the reopen from racing it.
        idleUntil { store.language("multi") != null }
        binding.switchHaptic.performClick()
        val reopened = open().second

        assertEquals("de", store.language("multi"))
        assertEquals("de", reopened.languagePicker.selectedItem)
        assertTrue(reopened.switchHaptic.isChecked)
        // Auto-space is never clicked, so unchecked is what a fresh store gives.
        assertFalse(reopened.switchAutoSpace.isChecked)
    }
}
