// Stand-in for sherpa-onnx's Vad (Silero VAD), whose JVM build needs a native library that no
// registry serves here. An energy detector that keeps Silero's parameters: a window is speech when
// its RMS level times ten (at most 1) reaches the threshold. It requires the model file to exist
// and reads nothing from it. Only the members this project calls.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16_000,
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

/** [start] is the first sample's offset since the last reset. */
class SpeechSegment(val start: Int, val samples: FloatArray)

/**
 * assetManager is ignored and the model path is read as a file; sherpa-onnx loads from assets when
 * an AssetManager is given.
 */
class Vad(assetManager: AssetManager? = null, config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val window = silero.windowSize
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toLong()
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toLong()
    private val maxSpeech = (silero.maxSpeechDuration * config.sampleRate).toLong()
    private val segments = ArrayDeque<SpeechSegment>()
    private var pending = FloatArray(0)
    private var position = 0L
    // The speech run under way: its start, its samples so far, and where its speech last ended.
    private var runStart = -1L
    private var run = FloatArray(0)
    private var speechEnd = 0L
    private var open = false

    init {
        require(File(silero.model).isFile) { "VAD model not found: ${silero.model}" }
    }

    fun acceptWaveform(samples: FloatArray) {
        pending += samples
        var offset = 0
        while (offset + window <= pending.size) {
            process(pending.copyOfRange(offset, offset + window))
            offset += window
        }
        pending = pending.copyOfRange(offset, pending.size)
    }

    private fun process(frame: FloatArray) {
        var energy = 0.0
        for (sample in frame) energy += sample * sample
        val speech = minOf(1.0, sqrt(energy / frame.size) * 10) >= silero.threshold
        if (speech) {
            if (runStart < 0) {
                runStart = position
                run = FloatArray(0)
            }
            run += frame
            speechEnd = position + frame.size
            if (speechEnd - runStart >= minSpeech) open = true
            if (open && speechEnd - runStart >= maxSpeech) close()
        } else if (open) {
            run += frame
            if (position + frame.size - speechEnd >= minSilence) close()
        } else {
            runStart = -1
        }
        position += frame.size
    }

    private fun close() {
        segments.addLast(SpeechSegment(runStart.toInt(), run.copyOf((speechEnd - runStart).toInt())))
        open = false
        runStart = -1
    }

    fun empty() = segments.isEmpty()

    fun front() = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun isSpeechDetected() = open

    fun flush() {
        if (open) close()
    }

    fun reset() {
        segments.clear()
        pending = FloatArray(0)
        position = 0L
        runStart = -1
        open = false
    }

    /**
     * Only clears the state here; sherpa-onnx frees its native detector on release.
     */
    fun release() = reset()
}
