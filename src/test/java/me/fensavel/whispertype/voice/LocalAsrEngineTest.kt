/*
 * Tests LocalAsrEngine with a fake AsrEngine that stores the samples and rate it is given in heard
 * and replies with a chosen text or throws: how WAVs are read, how blank text, engine errors and
 * bad files become Result.Error, and how languageFor picks a language.
 */
package me.fensavel.whispertype.voice

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocalAsrEngineTest {
    private val folder: File = Files.createTempDirectory("wav").toFile()
    private var heard: Pair<FloatArray, Int>? = null

    private fun engineSaying(text: () -> String) = LocalAsrEngine(object : AsrEngine {
        override fun transcribe(samples: FloatArray, sampleRate: Int): String {
            heard = samples to sampleRate
            return text()
        }
        override fun release() {}
    })

    @Test
    fun transcribesAWavFile() {
        val wav = File(folder, "segment.wav")
        // Three little-endian 16-bit samples: 0x4000, -0x8000 and 0x7fff, which read as
        // 16384/32768 = 0.5, -1 and 32767/32768.
        LocalAsrEngine.writeWav(wav, byteArrayOf(0, 0x40, 0, -0x80, -1, 0x7f), 8_000)

        assertEquals(LocalAsrEngine.Result.Success("hello"), engineSaying { "hello" }.transcribeWav(wav))
        assertArrayEquals(floatArrayOf(0.5f, -1f, 32767 / 32768f), heard!!.first, 0f)
        assertEquals(8_000, heard!!.second)
    }

    @Test
    fun reportsBlankTextAndFailuresAsErrors() {
        val wav = File(folder, "segment.wav").also { LocalAsrEngine.writeWav(it, ByteArray(320), 16_000) }
        val noise = File(folder, "noise.wav").also { it.writeText("not a wav") }

        assertEquals(LocalAsrEngine.Result.Error("No speech detected"), engineSaying { " " }.transcribeWav(wav))
        // The exception's message becomes the error text.
        assertEquals(LocalAsrEngine.Result.Error("engine failed"), engineSaying { error("engine failed") }.transcribeWav(wav))
        assertEquals(LocalAsrEngine.Result.Error("Not a WAV file"), engineSaying { "x" }.transcribeWav(noise))
    }

    @Test
    fun languageFollowsThePolicyAndTheUsersChoice() {
        val selectable = LanguagePolicy.Selectable(listOf("", "de", "fr"), defaultCode = "de")

        // Automatic gives null whatever the user chose and Fixed its own code; a Selectable choice
        // is kept only if it is in the codes, "" included, else the default is used, also for no
        // choice.
        assertNull(LocalAsrEngine.languageFor(LanguagePolicy.Automatic("Auto"), "fr"))
        assertEquals("en", LocalAsrEngine.languageFor(LanguagePolicy.Fixed("en", "English"), "fr"))
        assertEquals("fr", LocalAsrEngine.languageFor(selectable, "fr"))
        assertEquals("", LocalAsrEngine.languageFor(selectable, ""))
        assertEquals("de", LocalAsrEngine.languageFor(selectable, "it"))
        assertEquals("de", LocalAsrEngine.languageFor(selectable, null))
    }
}
