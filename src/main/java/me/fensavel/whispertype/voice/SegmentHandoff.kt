package me.fensavel.whispertype.voice

interface SegmentHandoff {
    /**
     * Input is PCM16. The segmenting implementation rejects odd offsets or lengths.
     */
    fun append(pcm: ByteArray, offset: Int = 0, length: Int = pcm.size - offset)

    /** Deliver any audio still pending. Idempotent. */
    fun finish()

    /** Discard queued and future audio. Idempotent. */
    fun cancel()

    /**
     * Counts every byte passed to append while active.
     */
    fun capturedBytes(): Long
}
