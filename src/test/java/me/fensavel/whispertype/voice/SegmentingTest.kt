/*
 * Tests how captured PCM16 is cut into segments and how texts are joined. PcmSegmentHandoff,
 * SegmentPlanner and VadSegmentHandoff each hand finished segments with their SegmentBoundary to a
 * callback that fills delivered, and sizes reduces those to byte counts; finish must be called to
 * get what is still held. ScriptedDetector lets a test script the spans a SpeechDetector reports.
 */
package me.fensavel.whispertype.voice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentingTest {
    private val delivered = mutableListOf<Pair<ByteArray, SegmentBoundary>>()
    private val sizes get() = delivered.map { it.first.size to it.second }

    /** PCM16 little-endian, each sample [level]. */
    private fun pcm(samples: Int, level: Int) = ByteArray(samples * 2) { if (it % 2 == 0) level.toByte() else (level shr 8).toByte() }

    @Test
    fun pcmHandoffCutsAtAQuietWindowThenAtTheCap() {
        // A 5,000 ms cap at 16 kHz PCM16 is 160,000 bytes.
        val handoff = PcmSegmentHandoff(5_000L) { bytes, boundary -> delivered += bytes to boundary }

        // 2.5 s of sound, 0.5 s of quiet: the search starts at 2 s, and the first quiet 120 ms window ends at 83,200 bytes.
        handoff.append(pcm(40_000, 1000) + pcm(8_000, 0))
        // 6 s of sound with no pause is cut at the 5 s cap.
        handoff.append(pcm(96_000, 1000))
        handoff.finish()

        // After the first cut, 12,800 quiet bytes remain; with 192,000 more that is 204,800, cut
        // at the 160,000 cap and leaving 44,800, which finish delivers as Hard.
        assertEquals(
            listOf(83_200 to SegmentBoundary.Pause, 160_000 to SegmentBoundary.Hard, 44_800 to SegmentBoundary.Hard),
            sizes,
        )
        // Counts every byte appended: 96,000 + 192,000.
        assertEquals(288_000L, handoff.capturedBytes())
    }

    @Test
    fun plannerClosesAtTheTargetAndTheCap() {
        // At 1000 Hz: target 24,000 samples, at least 8,000 before a chunk, cap 30,000.
        val planner = SegmentPlanner(30_000L, sampleRate = 1000) { bytes, boundary -> delivered += bytes to boundary }

        planner.add(pcm(5_000, 1), pausedBefore = false)
        planner.add(pcm(20_000, 1), pausedBefore = false) // under 8,000 before it: all closes, as Pause
        planner.add(pcm(10_000, 1), pausedBefore = false)
        planner.add(pcm(15_000, 1), pausedBefore = true) // closes the 10,000 before it, at the pause
        planner.add(pcm(9_000, 1), pausedBefore = false) // closes the 15,000 before it, Hard
        planner.add(pcm(40_000, 1), pausedBefore = true) // over the cap: the 9,000 at the pause, then itself whole
        planner.add(pcm(40_000, 1), pausedBefore = false) // alone over the cap: whole, Hard
        planner.add(pcm(10_000, 1), pausedBefore = false)
        planner.add(pcm(25_000, 1), pausedBefore = false) // over the cap: the 10,000 Hard, then itself at the target
        planner.add(pcm(1_000, 1), pausedBefore = false)
        // The last 1,000 samples did not end on a pause, so they close as Hard.
        planner.finish(endedOnPause = false)

        val pause = SegmentBoundary.Pause
        val hard = SegmentBoundary.Hard
        assertEquals(
            listOf(25_000 to pause, 10_000 to pause, 15_000 to hard, 9_000 to pause, 40_000 to hard, 40_000 to hard,
                10_000 to hard, 25_000 to pause, 1_000 to hard).map { (samples, boundary) -> samples * 2 to boundary },
            sizes,
        )
    }

    /** Reports the segments a test queues; the first flush queues [onFlush]. */
    private class ScriptedDetector : SpeechDetector {
        /**
         * Each entry is a span's start sample and length; takeSegment gives that many samples of
         * 0.5.
         */
        val queued = ArrayDeque<Pair<Long, Int>>()
        var speaking = false
        var onFlush: Pair<Long, Int>? = null
        var resets = 0
        override fun accept(samples: FloatArray) {}
        override fun hasSegment() = queued.isNotEmpty()
        override fun takeSegment() = FloatArray(queued.first().second) { 0.5f }
        override fun segmentStart() = queued.first().first
        override fun pop() { queued.removeFirst() }
        override fun flush() { onFlush?.let { queued.addLast(it) }; onFlush = null }
        override fun reset() { resets++ }
        override fun release() {}
        override fun isSpeechDetected() = speaking
    }

    @Test
    fun vadHandoffAddsContextAndNeverDeliversTwice() {
        val detector = ScriptedDetector()
        val handoff = VadSegmentHandoff(detector, 5_000L) { bytes, boundary -> delivered += bytes to boundary }
        // Sample n carries the value n % 1000.
        val input = ByteArray(64_000).also { bytes -> for (n in 0 until 32_000) { bytes[2 * n] = (n % 1000).toByte(); bytes[2 * n + 1] = ((n % 1000) shr 8).toByte() } }

        // Speech from 1.0 s to 1.5 s, then a span inside what is already cut.
        detector.queued.addLast(16_000L to 8_000)
        detector.queued.addLast(20_000L to 4_000)
        handoff.append(input)
        handoff.finish()

        // 0.5 s of pre-roll from 8,000 and 0.3 s of post-roll to 28,800; the second span adds nothing.
        assertEquals(listOf(41_600 to SegmentBoundary.Pause), sizes)
        // Bytes 16,000 to 57,600 are samples 8,000 to 28,800; since takeSegment returns only 0.5
        // values, matching the input shows the handoff cuts from its own copy of the PCM.
        assertArrayEquals(input.copyOfRange(16_000, 57_600), delivered[0].first)
    }

    @Test
    fun vadHandoffCutsSpeechAtTheHardCeiling() {
        // Speech never stops, and the first flush queues one span covering all 80,000 samples.
        val detector = ScriptedDetector().apply { speaking = true; onFlush = 0L to 80_000 }
        val handoff = VadSegmentHandoff(detector, 5_000L) { bytes, boundary -> delivered += bytes to boundary }

        // Five appends of 16,000 samples are 80,000 samples, 5 s, exactly the cap.
        repeat(5) { handoff.append(pcm(16_000, 0)) }
        handoff.finish()

        // Reaching the cap while speech goes on flushes and resets the detector once, and the
        // flushed span is delivered as one Hard segment of 160,000 bytes.
        assertEquals(1, detector.resets)
        assertEquals(listOf(160_000 to SegmentBoundary.Hard), sizes)
    }

    @Test
    fun partsAreSpacedOnlyAfterAPauseAndNotBesideUnspacedScripts() {
        val parts = listOf(
            TranscriptPart(" Hello ", false), TranscriptPart("world", true), TranscriptPart("again", false),
            TranscriptPart(" ", true), TranscriptPart("你好", true), TranscriptPart("there", true), TranscriptPart("ok", true),
        )

        // Trimmed "Hello", then a space before "world" after a pause, none before "again"; the
        // blank part adds nothing, and no space goes beside 你好, even though "there" follows a
        // pause; "ok" gets one.
        assertEquals("Hello worldagain你好there ok", joinTranscriptParts(parts))
    }
}
