package me.fensavel.whispertype

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ModelStore(app)
    private val sampleDirectory = File(store.modelsDirectory, "sample")

    private fun open(): Pair<Activity, ActivitySettingsBinding> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity to ActivitySettingsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /** A zip of the sample model under stubs/, its manifest edited by [edit]. */
    private fun sampleZip(edit: JSONObject.() -> Unit = {}): Uri {
        val zip = File.createTempFile("model", ".zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (file in File("stubs/sample-model").listFiles()!!) {
                out.putNextEntry(ZipEntry(file.name))
                out.write(if (file.name == "model.json") JSONObject(file.readText()).apply(edit).toString().toByteArray() else file.readBytes())
            }
        }
        return Uri.fromFile(zip)
    }

    /** Imports [zip] through the import button and returns the message shown. */
    private fun import(screen: Pair<Activity, ActivitySettingsBinding>, zip: Uri): String {
        val (activity, binding) = screen
        binding.btnImport.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(zip))
        while (binding.modelProgress.visibility == View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun importsAModelAndUsesIt() {
        val screen = open()
        val binding = screen.second

        assertEquals(app.getString(R.string.toast_model_ready), import(screen, sampleZip()))
        assertEquals("Sample tones (stand-in recognizer)", binding.modelPicker.selectedItem)
        assertNotEquals("1", ModelManifest.read(sampleDirectory).generation)
        assertEquals(app.getString(R.string.model_status_installed), binding.modelStatus.text)

        binding.btnUse.performClick()
        assertEquals("sample", store.active()!!.spec.id)
        assertEquals(app.getString(R.string.model_status_active), binding.modelStatus.text)
    }

    @Test
    fun refusedImportsLeaveTheInstalledModels() {
        val screen = open()
        import(screen, sampleZip())
        val generation = ModelManifest.read(sampleDirectory).generation
        val selectable = JSONObject().put("mode", "selectable").put("codes", JSONArray(listOf("en"))).put("defaultCode", "en")

        assertEquals(app.getString(R.string.error_import_invalid), import(screen, sampleZip { put("language", selectable) }))
        assertEquals(app.getString(R.string.error_import_invalid), import(screen, sampleZip { put("artifacts", JSONArray(listOf("missing.onnx"))) }))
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

        binding.languagePicker.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        binding.switchHaptic.performClick()
        val reopened = open().second

        assertEquals("de", store.language("multi"))
        assertEquals("de", reopened.languagePicker.selectedItem)
        assertTrue(reopened.switchHaptic.isChecked)
        assertFalse(reopened.switchAutoSpace.isChecked)
    }
}
