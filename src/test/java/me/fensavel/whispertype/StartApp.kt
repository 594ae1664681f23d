/*
 * Runs the app end to end under Robolectric and prints what happens: a model zip is imported and
 * activated on the settings screen, a WAV file is turned into 16-bit PCM and queued on the
 * emulated microphone, then the keyboard service is bound to an EditText and its mic key pressed
 * twice. Settings come first because the keyboard needs an active model when the mic is pressed.
 * -Dmodel and -Dwav replace the sample zip and sample WAV.
 */
package me.fensavel.whispertype

import android.Manifest
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import java.io.File
import me.fensavel.whispertype.ime.VoiceInputService
import me.fensavel.whispertype.voice.LocalAsrEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a user would, Robolectric standing in for the device, and prints what the
 * keyboard shows and types. Not one of the tests; run it as the README says:
 * `mvn -q test -Dtest=StartApp [-Dwav=speech.wav] [-Dmodel=model.zip]`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = settingsBinding(settings)
        val zip = System.getProperty("model")?.let { Uri.fromFile(File(it)) } ?: zipOf(File("stubs/sample-model"))
        println("Settings: import $zip: ${importThroughScreen(settings, zip)}")
        screen.btnUse.performClick()
        println("Settings: ${screen.modelPicker.selectedItem}: ${screen.modelStatus.text}")

        val wav = File(System.getProperty("wav") ?: "stubs/sample.wav")
        val (samples, sampleRate) = LocalAsrEngine.readWav(wav)
        // The PCM goes to the microphone untouched, so the file must already be at the 16 kHz rate
        // the microphone gives.
        require(sampleRate == 16_000) { "$wav is at $sampleRate Hz; the microphone gives 16 kHz" }
        val pcm = ByteArray(samples.size * 2)
        samples.forEachIndexed { index, sample ->
            val value = Math.round(sample * 32_768)
            pcm[2 * index] = value.toByte()
            pcm[2 * index + 1] = (value shr 8).toByte()
        }
        val played = playToMicrophone(pcm, realTime = true)

        val keyboard = Robolectric.setupService(VoiceInputService::class.java)
        val view = keyboard.onCreateInputView()
        val status = view.findViewById<TextView>(R.id.status_text)!!
        println("Keyboard: ${status.text}")
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: Editable?) = println("Keyboard: $text")
        })
        val field = EditText(app)
        (keyboard.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(EditorInfo()), EditorInfo())
        val mic = view.findViewById<View>(R.id.btn_mic)!!

        println("Mic key pressed, playing $wav")
        mic.performClick()
        // played counts the bytes taken so far; the second press waits for all of pcm so the whole
        // file is heard.
        idleUntil { played.get() == pcm.size }
        println("Mic key pressed again")
        mic.performClick()
        // Until the keyboard neither listens nor transcribes.
        val busy = listOf(R.string.status_listening, R.string.status_transcribing).map(app::getString)
        idleUntil { busy.none { status.text.startsWith(it) } }
        println("Field: ${field.text}")
    }
}
