/*
 * Adapts PcmSegmenter to SegmentHandoff: each completed segment goes to deliver, tagged Pause or
 * Hard, and every appended byte is counted. The first call to finish or cancel ends the handoff,
 * and all later calls do nothing.
 */
package me.fensavel.whispertype.voice

class PcmSegmentHandoff(
    maxSegmentMs: Long,
    private val deliver: (ByteArray, SegmentBoundary) -> Unit
) : SegmentHandoff {
    private val segmenter = PcmSegmenter(maxSegmentMs)
    /**
     * Same cap the segmenter uses, so a segment shorter than it ended at a quiet window; for
     * example, 30000 ms gives 960000 bytes.
     */
    private val maxBytes = (maxSegmentMs * SAMPLE_RATE * 2L / 1_000L).toInt() and 1.inv()
    private var byteCount = 0L
    private var finished = false

    @Synchronized
    override fun append(pcm: ByteArray, offset: Int, length: Int) {
        if (finished) return
        byteCount += length
        for (segment in segmenter.append(pcm, offset, length)) {
            deliver(segment, if (segment.size < maxBytes) SegmentBoundary.Pause else SegmentBoundary.Hard)
        }
    }

    @Synchronized
    override fun finish() {
        if (finished) return
        finished = true
        // The leftover tail ends at end of input, not at a detected pause, so it is tagged Hard.
        segmenter.finish()?.let { deliver(it, SegmentBoundary.Hard) }
    }

    @Synchronized
    override fun cancel() {
        if (finished) return
        finished = true
        segmenter.discard()
    }

    @Synchronized
    override fun capturedBytes(): Long = byteCount

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
