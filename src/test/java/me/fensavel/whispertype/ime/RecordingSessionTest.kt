/*
 * Tests RecordingSession with a scripted engine: segments are offered as WAV files, transcribed in
 * order by its worker through LocalAsrEngine, and joined into transcript(). Each WAV holds one
 * sample equal to its segment number, which the fake turns back into the number to pick a reply or
 * throw. Calling close and then joining worker waits for every offered segment.
 */
package me.fensavel.whispertype.ime

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import me.fensavel.whispertype.voice.AsrEngine
import me.fensavel.whispertype.voice.LocalAsrEngine
import me.fensavel.whispertype.voice.SegmentFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingSessionTest {
    private val folder: File = Files.createTempDirectory("segments").toFile()

    /** Each segment's WAV holds one sample, its number, which the engine reads back as a reply. */
    private fun segment(number: Int, afterPause: Boolean) = SegmentFile(
        File(folder, "$number.wav").also { LocalAsrEngine.writeWav(it, byteArrayOf(number.toByte(), 0), 16_000) },
        afterPause,
    )

    private fun session(reply: (Int) -> String) = RecordingSession(
        CoroutineScope(Job()),
        LocalAsrEngine(object : AsrEngine {
            // A byte pair (n, 0) reads as n / 32768, so this gives back n.
            override fun transcribe(samples: FloatArray, sampleRate: Int) = reply(Math.round(samples[0] * 32768))
            override fun release() {}
        }),
    )

    @Test
    fun joinsTheTextOfEachSegmentInOrder() {
        val replies = mapOf(1 to "Hello", 2 to "", 3 to "world", 5 to "again")
        val session = session { replies[it] ?: error("failure $it") }

        listOf(segment(1, false), segment(2, true), segment(3, true), segment(4, false), segment(5, false), segment(6, true))
            .forEach(session::offer)
        session.close()
        runBlocking { session.worker.join() }

        // Worked through: "Hello", then the empty reply of 2 adds nothing, 3 after a pause gets a
        // space, 4 fails, and 5 without a pause is glued on.
        assertEquals("Hello worldagain", session.transcript())
        // Segments 4 and 6 both fail, but only the first failure is kept.
        assertEquals("failure 4", session.failure)
        assertEquals(0, folder.listFiles()!!.size)
    }

    @Test
    fun cancelDeletesEveryFile() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val session = session {
            started.countDown()
            release.await()
            "late"
        }

        session.offer(segment(1, false))
        session.offer(segment(2, true))
        started.await()
        // Segment 1 is still inside the engine here; its late reply and segment 3, offered after
        // cancel, must not reach the transcript, yet all three files are deleted.
        session.cancel()
        session.offer(segment(3, true))
        release.countDown()
        runBlocking { session.worker.join() }

        assertTrue(session.cancelled)
        assertEquals("", session.transcript())
        assertFalse(folder.listFiles()!!.any())
    }
}
