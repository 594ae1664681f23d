package me.fensavel.whispertype.voice

/**
 * Cuts one recording's PCM16 mono stream into transcription segments targeting ~TARGET_MS each,
 * preferring to close a segment before a chunk that follows a pause.
 *
 * - pausedBefore=true means a pause came just before [pcm] arrived → a natural boundary.
 * - A segment is closed once it reaches TARGET_MS. If it exceeds the maxSegmentMs cap it is
 *   hard-cut there (a pause-free monologue).
 */
class SegmentPlanner(
    maxSegmentMs: Long,
    private val sampleRate: Int = 16000,
    private val deliver: (pcmByteArray: ByteArray, boundary: SegmentBoundary) -> Unit,
) {
    /**
     * Counts are in samples, not bytes. At 16000 Hz, TARGET_MS gives 384000 samples and MIN_MS
     * gives 128000.
     */
    private val maxSamples = maxSegmentMs * sampleRate / 1000
    private val targetSamples = TARGET_MS * sampleRate / 1000
    private val minSamples = MIN_MS * sampleRate / 1000

    private val current = ArrayList<ByteArray>()
    private var samples = 0L

    fun add(pcm: ByteArray, pausedBefore: Boolean) {
        if (pcm.isEmpty()) return
        // Each PCM16 sample is two bytes, so an odd trailing byte is not counted.
        val n = pcm.size / 2L
        current.add(pcm)
        samples += n
        if (samples <= maxSamples) {
            if (samples >= targetSamples) {
                // close before this chunk only when the audio buffered before it already
                // reaches MIN_MS; otherwise keep the chunk and close after it
                if (samples - n >= minSamples) {
                    dropLast(pcm)
                    deliverCurrent(boundary(pausedBefore))
                    current.add(pcm); samples = n
                } else {
                    // The audio before this chunk is under MIN_MS, so the chunk stays in and the
                    // segment is closed as Pause whatever pausedBefore says.
                    deliverCurrent(SegmentBoundary.Pause)
                }
            }
        } else {
            // Over the cap: the audio buffered before this chunk is closed first, then the chunk
            // is judged on its own.
            if (samples - n == 0L) {
                // a single chunk already bigger than the cap cannot fit anywhere, so emit it whole
                emit(listOf(pcm), SegmentBoundary.Hard); clear()
            } else {
                dropLast(pcm)
                deliverCurrent(boundary(pausedBefore))
                current.add(pcm); samples = n
                // The chunk alone still exceeds the cap, so it goes out whole as a hard cut.
                if (samples > maxSamples) {
                    emit(current.toList(), SegmentBoundary.Hard); clear()
                } else if (samples >= targetSamples) {
                    deliverCurrent(SegmentBoundary.Pause)
                }
            }
        }
    }

    /** Emit whatever is buffered as the last segment (call after the source ends). */
    fun finish(endedOnPause: Boolean) {
        if (samples > 0L) deliverCurrent(boundary(endedOnPause))
    }

    private fun boundary(pausedBefore: Boolean) =
        if (pausedBefore) SegmentBoundary.Pause else SegmentBoundary.Hard

    private fun deliverCurrent(boundary: SegmentBoundary) {
        emit(current.toList(), boundary); clear()
    }

    private fun clear() { current.clear(); samples = 0L }

    /**
     * Only valid right after pcm was added last, because it subtracts the same sample count that
     * add() added.
     */
    private fun dropLast(pcm: ByteArray) { current.removeAt(current.size - 1); samples -= (pcm.size / 2).toLong() }

    private fun emit(parts: List<ByteArray>, boundary: SegmentBoundary) {
        // The segment bytes are the chunks joined in arrival order.
        val out = ByteArray(parts.sumOf { it.size })
        var off = 0
        for (b in parts) { System.arraycopy(b, 0, out, off, b.size); off += b.size }
        deliver(out, boundary)
    }

    private companion object {
        const val TARGET_MS = 24_000L
        const val MIN_MS = 8_000L
    }
}
