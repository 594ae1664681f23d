package me.fensavel.whispertype.voice

/**
 * The narrow slice of sherpa-onnx's `Vad` that [VadSegmentHandoff] relies on.
 * The production binding is [SileroSpeechDetector].
 *
 * Offsets are sample positions of audio fed to [accept] *since the last
 * [reset]*, at the detector's native sample rate.
 */
interface SpeechDetector {
    /** Feed mono float samples in [-1, 1]. */
    fun accept(samples: FloatArray)

    /** Whether at least one segment is queued. */
    fun hasSegment(): Boolean

    /** The front segment's samples. Valid until [pop]/[flush]/[reset]/[release]. */
    fun takeSegment(): FloatArray

    /** Drop the front segment. */
    fun pop()

    /** Force-end speech if it runs to the end of the input (key release). */
    fun flush()

    /** Discard all speech history; the next [accept] counts offsets from 0. */
    fun reset()

    /** Free native resources. The detector must not be used afterwards. */
    fun release()

    /** Whether the detector currently hears speech. */
    fun isSpeechDetected(): Boolean

    /** Since-reset sample position of the front segment's start, or -1 when unknown. */
    fun segmentStart(): Long = -1L
}
