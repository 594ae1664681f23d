/*
 * Robolectric tests of the keyboard service against the tone-decoding OfflineRecognizer:
 * installModel writes an active NemoCtc model, audio builds PCM16 silence and tones, and the
 * emulated microphone plays them. startKeyboard builds the input view and binds it to one
 * EditText, so typed text is read from field. Permission, model and audio must be in place before
 * the mic key is pressed; the microphone source is cleared after each test so no audio carries
 * over.
 */
package me.fensavel.whispertype.ime

import android.Manifest
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import me.fensavel.whispertype.R
import me.fensavel.whispertype.idleUntil
import me.fensavel.whispertype.playToMicrophone
import me.fensavel.whispertype.voice.LanguagePolicy
import me.fensavel.whispertype.voice.ModelArtifact
import me.fensavel.whispertype.voice.ModelLayout
import me.fensavel.whispertype.voice.ModelManifest
import me.fensavel.whispertype.voice.ModelSpec
import me.fensavel.whispertype.voice.ModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoiceInputServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val field = EditText(app)
    private lateinit var status: TextView
    private lateinit var mic: View

    @After
    fun silenceTheMicrophone() = ShadowAudioRecord.clearSource()

    private fun installModel() {
        val directory = File(app.filesDir, "models/tones").apply { mkdirs() }
        // An empty model file is enough: the recognizer only checks that it exists.
        File(directory, "model.onnx").createNewFile()
        // The recognizer reads a tone's pitch in hundreds of Hz as a token id: 400 Hz gives 4,
        // "▁hello", and 600 Hz gives 6, "▁world"; ▁ becomes a space and the text is trimmed.
        File(directory, "tokens.txt").writeText("<blk> 0\n▁hello 4\n▁world 6\n")
        val files = listOf("model.onnx", "tokens.txt")
        val layout = ModelLayout.NemoCtc(files[0], files[1])
        ModelManifest.write(directory, ModelSpec("tones", "Tones", 0, layout, LanguagePolicy.Automatic("Automatic"), files.map { ModelArtifact(it, "") }), "1")
        // Makes it the store's active model, so the keyboard finds it without the settings screen.
        ModelStore(app).activeId = "tones"
    }

    /** PCM16 at 16 kHz: silence, or a tone at [hz]. */
    private fun audio(seconds: Double, hz: Int = 0) = ByteArray((seconds * 32_000).toInt()).also { bytes ->
        for (n in 0 until bytes.size / 2) {
            // At 16 kHz mono PCM16 a second is 32,000 bytes; hz = 0 makes sin zero, so silence.
            // Samples go low byte first.
            val sample = (0.3 * sin(2 * PI * hz * n / 16_000) * 32_767).toInt()
            bytes[2 * n] = sample.toByte()
            bytes[2 * n + 1] = (sample shr 8).toByte()
        }
    }

    private fun startKeyboard() {
        val service = Robolectric.setupService(VoiceInputService::class.java)
        val view = service.onCreateInputView()
        status = view.findViewById<TextView>(R.id.status_text)!!
        mic = view.findViewById<View>(R.id.btn_mic)!!
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(EditorInfo()), EditorInfo())
    }

    @Test
    fun dictatesIntoTheField() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installModel()
        // Each silence is far longer than the 100 ms that splits bursts, so the two tones decode
        // as two tokens.
        val speech = audio(0.5) + audio(0.3, hz = 400) + audio(0.5) + audio(0.3, hz = 600) + audio(0.6)
        val played = playToMicrophone(speech)
        startKeyboard()

        mic.performClick()
        idleUntil { played.get() == speech.size }
        mic.performClick()
        idleUntil { status.text == app.getString(R.string.status_ready) }

        assertEquals("hello world", field.text.toString())
    }

    @Test
    fun reportsWhatStopsDictation() {
        startKeyboard()

        mic.performClick()
        assertEquals(app.getString(R.string.error_mic_permission), status.text)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        assertEquals(app.getString(R.string.error_no_model), status.text)

        installModel()
        playToMicrophone(ByteArray(0))
        mic.performClick()
        mic.performClick()
        // Empty audio gets through start and stop and fails only later, so this waits for the
        // error.
        idleUntil { status.text == app.getString(R.string.error_no_audio) }
    }
}
