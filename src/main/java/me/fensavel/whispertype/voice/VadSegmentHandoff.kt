package me.fensavel.whispertype.voice

import java.io.File

/**
 * Mid-dictation segmenter that cuts the capture stream at speech pauses
 * reported by a [SpeechDetector] and hands the pieces to a [SegmentPlanner],
 * with [maxSegmentMs] as the hard ceiling for one segment.
 *
 * Every detected segment gets context both ways cut from a ring buffer of the
 * audio already received: [PRE_CONTEXT_MS] of audio *before* the detected start
 * is prepended, and a [POST_CONTEXT_MS] tail extends the cut point. Audio that
 * was already handed off is never delivered twice.
 *
 * Every [append]/[finish]/[cancel] call is serialized through the instance
 * monitor, so the detector is never fed and released concurrently.
 */
class VadSegmentHandoff(
    private val detector: SpeechDetector,
    maxSegmentMs: Long,
    private val sampleRate: Int = 16_000,
    private val deliver: (pcm: ByteArray, boundary: SegmentBoundary) -> Unit,
) : SegmentHandoff {

    private val planner = SegmentPlanner(maxSegmentMs, sampleRate, deliver)

    /**
     * With maxSegmentMs 30_000 at 16 kHz, this is 480_000 samples.
     */
    private val maxSamples = sampleRate.toLong() * maxSegmentMs / 1000
    /**
     * 40 s at 16 kHz is 640_000 floats. Older audio is overwritten and can no longer be cut with
     * context.
     */
    private val ring = FloatArray(RING_SECONDS * sampleRate)
    /**
     * Absolute sample count fed so far. Its value modulo ring.size is the next ring slot.
     */
    private var written = 0L
    /**
     * Absolute position just past the last delivered sample. No audio before it is delivered
     * again.
     */
    private var deliveredEnd = 0L
    private var byteCount = 0L
    private var finished = false
    // Ring position where the detector's sample clock was last reset.
    private var detectorOrigin = 0L
    private var samplesSinceCut = 0L
    private var lastCutWasPause = false

    @Synchronized
    override fun append(pcm: ByteArray, offset: Int, length: Int) {
        if (finished) return
        byteCount += length
        // An odd length drops the trailing byte here, although byteCount still counts it.
        val samples = toFloats(pcm, offset, length)
        // Stored before the detector sees the samples, so every span it reports is already in the
        // ring.
        remember(samples)
        detector.accept(samples)
        when {
            detector.isSpeechDetected() -> samplesSinceCut += samples.size
            // Silence restarts the speech run.
            else -> samplesSinceCut = 0
        }
        drain(settledOnly = true)
        if (samplesSinceCut >= maxSamples) {
            // Speech longer than the hard ceiling: end what's detected, then
            // restart the detector clock from the current position.
            detector.flush()
            drain(settledOnly = false)
            // Detector offsets restart at 0, and detectorOrigin maps them back onto ring
            // positions.
            detector.reset()
            detectorOrigin = written
            samplesSinceCut = 0
        }
    }

    @Synchronized
    override fun finish() {
        if (finished) return
        finished = true
        try {
            detector.flush()
            drain(settledOnly = false)
            planner.finish(endedOnPause = lastCutWasPause)
        } finally {
            // A flush failure must not leak the detector's native buffers.
            detector.release()
        }
    }

    @Synchronized
    override fun cancel() {
        if (finished) return
        finished = true
        // Queued segments are discarded undelivered.
        detector.release()
    }

    @Synchronized
    override fun capturedBytes(): Long = byteCount

    private fun drain(settledOnly: Boolean) {
        while (detector.hasSegment()) {
            val speech = detector.takeSegment()
            // Read before pop, which discards the front segment.
            val detectorStart = detector.segmentStart()
            detector.pop()
            if (speech.isEmpty()) continue
            // Uses the previous cut's pause status. With 480_000 max samples, the cut below counts
            // as a pause only under 464_000 samples (29 s).
            planner.add(toPcm16(withContext(speech, detectorStart)), pausedBefore = lastCutWasPause)
            // A cut counts as a pause only when the detector ended it on its
            // own, well short of the hard ceiling.
            lastCutWasPause = settledOnly &&
                speech.size < maxSamples - sampleRate
            samplesSinceCut = 0
        }
    }

    private fun remember(samples: FloatArray) {
        for (sample in samples) {
            ring[(written % ring.size).toInt()] = sample
            written += 1
        }
    }

    /**
     * Prepends pre-roll, appends post-roll, and returns only audio not yet
     * handed off. A span longer than the hard ceiling is trimmed, first from
     * the post-roll and then from the beginning; an empty result means
     * everything was already delivered.
     */
    private fun withContext(speech: FloatArray, detectorStart: Long): FloatArray {
        // With no start offset, raw speech is returned without context and deliveredEnd is left
        // unchanged.
        if (detectorStart < 0) return speech
        val speechStart = detectorStart + detectorOrigin
        val speechEnd = speechStart + speech.size
        if (speechEnd > written) return speech

        // This can be negative early on. deliveredEnd, which is never negative, bounds start.
        val oldestAvailable = written - ring.size
        val start = maxOf(deliveredEnd, oldestAvailable)
        val preRoll = PRE_CONTEXT_MS * sampleRate / 1000
        val postRoll = POST_CONTEXT_MS * sampleRate / 1000
        // At 16 kHz, pre-roll is 8_000 samples and post-roll is 4_800.
        var cutStart = maxOf(speechStart - preRoll, start)
        var cutEnd = minOf(speechEnd + postRoll, written)
        val excess = (cutEnd - cutStart) - maxSamples
        if (excess > 0) {
            // Post-roll is trimmed first but never past speechEnd. The remainder comes off the
            // start.
            val trimRight = minOf(excess, maxOf(0L, cutEnd - speechEnd))
            cutEnd -= trimRight
            cutStart += excess - trimRight
        }
        // The whole span was already delivered.
        if (cutStart >= cutEnd) return FloatArray(0)

        deliveredEnd = cutEnd
        return FloatArray((cutEnd - cutStart).toInt()) { index ->
            ring[((cutStart + index) % ring.size).toInt()]
        }
    }

    private fun toFloats(pcm: ByteArray, offset: Int, length: Int): FloatArray {
        val floats = FloatArray(length / 2)
        for (index in floats.indices) {
            val low = pcm[offset + 2 * index].toInt() and 0xFF
            val high = pcm[offset + 2 * index + 1].toInt() and 0xFF
            // Little-endian signed 16-bit sample, scaled into [-1, 1).
            val sample = (high shl 8 or low).toShort()
            floats[index] = sample / 32768f
        }
        return floats
    }

    private fun toPcm16(samples: FloatArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        for (index in samples.indices) {
            // 1.0f scales to 32768, which the clamp holds at 32767.
            val value = (samples[index] * 32768f).let { Math.round(it) }
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            bytes[2 * index] = (value and 0xFF).toByte()
            bytes[2 * index + 1] = ((value shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    companion object {
        // Audio kept before and after each detected segment.
        const val PRE_CONTEXT_MS = 500L
        const val POST_CONTEXT_MS = 300L

        // Seconds of recent audio kept for context cuts.
        private const val RING_SECONDS = 40

        /**
         * The production handoff, backed by [SileroSpeechDetector].
         */
        fun forModel(
            modelFile: File,
            maxSegmentMs: Long,
            sampleRate: Int = 16_000,
            deliver: (pcm: ByteArray, boundary: SegmentBoundary) -> Unit,
        ): VadSegmentHandoff =
            VadSegmentHandoff(
                detector = SileroSpeechDetector(
                    modelFile = modelFile,
                    // One second under the hard ceiling, so the detector's own
                    // forced split comes before the planner's.
                    maxSpeechSeconds = maxSegmentMs / 1000f - 1f,
                    sampleRate = sampleRate,
                ),
                maxSegmentMs = maxSegmentMs,
                sampleRate = sampleRate,
                deliver = deliver,
            )
    }
}
