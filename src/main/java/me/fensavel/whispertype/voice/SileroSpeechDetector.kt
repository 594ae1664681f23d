/*
 * Wraps one sherpa-onnx Silero Vad instance with fixed threshold, pause, minimum-speech and window
 * settings, and forwards each SpeechDetector call straight to it. The segment accessors both read
 * the queue's front entry, so takeSegment and segmentStart must come before pop.
 */
package me.fensavel.whispertype.voice

import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

/** The detector the app ships: sherpa's Silero VAD. */
class SileroSpeechDetector(
    modelFile: File,
    // Longest speech run sherpa lets through before it force-splits it.
    maxSpeechSeconds: Float,
    sampleRate: Int = 16_000,
) : SpeechDetector {

    /**
     * Runs on one CPU thread; the native model stays loaded until release.
     */
    private val vad = Vad(
        config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = modelFile.absolutePath,
                threshold = THRESHOLD,
                minSilenceDuration = MIN_SILENCE_SECONDS,
                minSpeechDuration = MIN_SPEECH_SECONDS,
                windowSize = WINDOW_SAMPLES,
                maxSpeechDuration = maxSpeechSeconds,
            ),
            sampleRate = sampleRate,
            numThreads = 1,
            provider = "cpu",
        )
    )

    override fun accept(samples: FloatArray) = vad.acceptWaveform(samples)
    override fun hasSegment(): Boolean = !vad.empty()
    override fun takeSegment(): FloatArray = vad.front().samples
    /**
     * Reads the same front entry as takeSegment, widening its start offset to Long.
     */
    override fun segmentStart(): Long = vad.front().start.toLong()
    override fun pop() = vad.pop()
    override fun flush() = vad.flush()
    override fun reset() = vad.reset()
    override fun release() = vad.release()
    override fun isSpeechDetected(): Boolean = vad.isSpeechDetected()

    /**
     * At the default 16 kHz, a 512-sample window spans 32 ms and the 0.45 s pause is 7,200
     * samples.
     */
    companion object {
        // Speech probability a window must reach to count as speech.
        const val THRESHOLD = 0.5f
        // Pause length that ends a segment.
        const val MIN_SILENCE_SECONDS = 0.45f
        const val MIN_SPEECH_SECONDS = 0.25f
        // Samples per speech-probability window.
        const val WINDOW_SAMPLES = 512
    }
}
