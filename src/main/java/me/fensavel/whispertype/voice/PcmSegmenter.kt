/*
 * Splits 16-bit little-endian PCM into segments no longer than maxSegmentMs, using one fixed
 * buffer. Past a soft limit, fixed windows are scored by mean absolute amplitude, and the first
 * quiet window ends a segment. Otherwise the buffer is cut when full. finish hands back the tail,
 * and discard drops it.
 */
package me.fensavel.whispertype.voice

import kotlin.math.abs

class PcmSegmenter(
    maxSegmentMs: Long,
    private val sampleRate: Int = 16_000,
    private val silenceThreshold: Int = 450,
    private val silenceWindowMs: Int = 120
) {
    /**
     * At 16 kHz, 30000 ms gives 960000 bytes; and 1.inv() clears bit 0 so cuts fall on whole
     * samples.
     */
    private val maxBytes = (sampleRate * maxSegmentMs * 2L / 1_000L).toInt() and 1.inv()
    /**
     * Soft limit is three seconds under the cap but at least one second: 30000 ms gives 864000
     * bytes.
     */
    private val softBytes =
        ((maxSegmentMs - 3_000L).coerceAtLeast(1_000L) * sampleRate * 2L / 1_000L).toInt() and 1.inv()
    private val windowBytes = sampleRate * 2 * silenceWindowMs / 1_000 and 1.inv()
    private val pending = ByteArray(maxBytes)
    private var pendingSize = 0
    /**
     * Offset of the next unscored window, so each window is scored once.
     */
    private var nextSilenceWindow = softBytes

    init {
        require(maxSegmentMs in MIN_SEGMENT_MS..MAX_SEGMENT_MS)
        require(sampleRate > 0)
        require(silenceWindowMs > 0 && windowBytes > 0)
    }

    @Synchronized
    fun append(pcm: ByteArray, offset: Int = 0, length: Int = pcm.size - offset): List<ByteArray> {
        require(offset >= 0 && length >= 0 && offset + length <= pcm.size)
        require(offset % 2 == 0) { "PCM16 input offset must be sample-aligned" }
        require(length % 2 == 0) { "PCM16 input length must be sample-aligned" }
        val completed = mutableListOf<ByteArray>()
        var inputOffset = offset
        val inputEnd = offset + length
        while (inputOffset < inputEnd) {
            // Copies only what fits, so long input loops, emitting a segment whenever the buffer
            // fills or goes quiet.
            val copied = minOf(maxBytes - pendingSize, inputEnd - inputOffset) and 1.inv()
            if (copied == 0) break
            System.arraycopy(pcm, inputOffset, pending, pendingSize, copied)
            pendingSize += copied
            inputOffset += copied
            // A quiet cut wins; otherwise a full buffer is cut whole and a partial one waits for
            // more input.
            val cut = findSilenceCut().takeIf { it > 0 }
                ?: if (pendingSize == maxBytes) maxBytes else 0
            if (cut > 0) emit(cut, completed)
        }
        return completed
    }

    @Synchronized
    fun finish(): ByteArray? {
        if (pendingSize == 0) return null
        return pending.copyOf(pendingSize).also { clear() }
    }

    @Synchronized
    fun discard() = clear()

    /** Scans windows past the soft limit; returns the end of the first quiet one, or 0 if none. */
    private fun findSilenceCut(): Int {
        while (nextSilenceWindow + windowBytes <= pendingSize) {
            val windowEnd = nextSilenceWindow + windowBytes
            var energy = 0L
            var index = nextSilenceWindow
            while (index < windowEnd) {
                val sample = ((pending[index].toInt() and 0xff) or
                    (pending[index + 1].toInt() shl 8)).toShort().toInt()
                energy += abs(sample)
                index += 2
            }
            nextSilenceWindow = windowEnd
            // With 120 ms at 16 kHz the window holds 3840 bytes, so energy is divided by 1920
            // samples.
            if (energy / (windowBytes / 2) < silenceThreshold) return windowEnd
        }
        return 0
    }

    private fun emit(cut: Int, output: MutableList<ByteArray>) {
        output += pending.copyOfRange(0, cut)
        pendingSize -= cut
        if (pendingSize > 0) System.arraycopy(pending, cut, pending, 0, pendingSize)
        // After a quiet cut the scan position equals cut, so scanning restarts at the soft limit
        // of the shifted audio.
        nextSilenceWindow = maxOf(softBytes, nextSilenceWindow - cut)
    }

    private fun clear() {
        pendingSize = 0
        nextSilenceWindow = softBytes
    }
}
