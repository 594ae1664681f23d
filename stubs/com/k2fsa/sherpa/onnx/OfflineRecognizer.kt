// Stand-in for sherpa-onnx's OfflineRecognizer, whose JVM build needs a native library that no
// registry serves here. It is a tone decoder, not speech recognition: each burst of sound (bursts
// are split by at least 100 ms of silence) becomes the token whose id is the burst's pitch in
// hundreds of Hz, taken from its zero crossings. Only the members this project calls.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class OfflineCanaryModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val srcLang: String = "en",
    val tgtLang: String = "en",
    val usePnc: Boolean = true,
)

data class OfflineNemoEncDecCtcModelConfig(val model: String = "")

data class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val language: String = "",
    val task: String = "transcribe",
)

data class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    val nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    val canary: OfflineCanaryModelConfig = OfflineCanaryModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
    val decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000
    internal var result = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

/**
 * assetManager is ignored and paths are always read as files here; sherpa-onnx loads from assets
 * when an AssetManager is given.
 */
class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
    private val tokens: Map<Int, String>

    init {
        val model = config.modelConfig
        val files = when {
            model.nemo.model.isNotEmpty() -> listOf(model.nemo.model)
            model.canary.encoder.isNotEmpty() -> listOf(model.canary.encoder, model.canary.decoder)
            else -> listOf(model.whisper.encoder, model.whisper.decoder)
        } + model.tokens
        // Only checks that the files exist; no model is loaded from them, unlike sherpa-onnx.
        // Thread count, provider, language and decoding method go unused.
        files.forEach { require(File(it).isFile) { "Model file not found: $it" } }
        // sherpa's tokens.txt: "token id" on each line.
        tokens = File(model.tokens).readLines().mapNotNull { line ->
            val cut = line.lastIndexOf(' ')
            line.substring(cut + 1).toIntOrNull()?.takeIf { cut > 0 }?.let { it to line.substring(0, cut) }
        }.toMap()
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val text = StringBuilder()
        for (burst in bursts(stream.samples, stream.sampleRate)) {
            text.append(tokens[(pitch(burst, stream.sampleRate) / 100).roundToInt()] ?: continue)
        }
        stream.result = text.toString().replace('▁', ' ').trim()
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.result)

    /**
     * Does nothing here; sherpa-onnx frees its native recognizer on release.
     */
    fun release() {}

    /** Runs of 10 ms frames with sound, split where at least 100 ms of frames are silent. */
    private fun bursts(samples: FloatArray, sampleRate: Int): List<FloatArray> {
        val frame = sampleRate / 100
        val result = mutableListOf<FloatArray>()
        var start = -1
        var end = 0
        var position = 0
        while (position + frame <= samples.size) {
            var energy = 0.0
            for (index in position until position + frame) energy += samples[index] * samples[index]
            val loud = sqrt(energy / frame) >= SOUND_LEVEL
            if (loud) {
                if (start < 0) start = position
                end = position + frame
            } else if (start >= 0 && position + frame - end >= sampleRate / 10) {
                result += samples.copyOfRange(start, end)
                start = -1
            }
            position += frame
        }
        if (start >= 0) result += samples.copyOfRange(start, end)
        return result
    }

    /** Hz from the zero crossings: a tone crosses zero twice a period. */
    private fun pitch(burst: FloatArray, sampleRate: Int): Double {
        var crossings = 0
        for (index in 1 until burst.size) {
            if ((burst[index - 1] < 0f) != (burst[index] < 0f)) crossings++
        }
        return crossings * sampleRate / (2.0 * burst.size)
    }

    private companion object {
        const val SOUND_LEVEL = 0.01
    }
}
