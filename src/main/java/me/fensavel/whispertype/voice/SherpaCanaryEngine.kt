/*
 * Turns a clip of float samples into text with a Canary encoder-decoder model run through a
 * sherpa-onnx offline recognizer, which is built once when the engine is constructed and reused
 * for every call. Each transcribe call opens a new stream, feeds it the clip padded to at least
 * one second, decodes it with greedy search and returns the trimmed text. The stream is released
 * in a finally block, so it is freed even when decoding throws.
 */
package me.fensavel.whispertype.voice

import com.k2fsa.sherpa.onnx.OfflineCanaryModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream

/**
 * Canary model on CPU via the sherpa-onnx "canary" variant, with the same source and target
 * language and punctuation/capitalization enabled. Clips shorter than one second are padded.
 */
class SherpaCanaryEngine(
    encoderPath: String,
    decoderPath: String,
    tokensPath: String,
    numThreads: Int = 2,
    language: String = "en",
) : AsrEngine {

    private val recognizer: OfflineRecognizer = OfflineRecognizer(
        assetManager = null,
        config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                canary = canaryConfig(encoderPath, decoderPath, language),
                tokens = tokensPath,
                numThreads = numThreads,
                provider = "cpu",
                modelType = "canary"
            ),
            decodingMethod = "greedy_search",
        )
    )

    override fun transcribe(samples: FloatArray, sampleRate: Int): String {
        val stream: OfflineStream = recognizer.createStream()
        try {
            // The same sampleRate sets the padding length and tells the stream how to read the
            // samples.
            stream.acceptWaveform(padToMinimum(samples, sampleRate), sampleRate)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    override fun release() = recognizer.release()

    companion object {
        internal fun canaryConfig(encoderPath: String, decoderPath: String, language: String) =
            OfflineCanaryModelConfig(
                encoder = encoderPath,
                decoder = decoderPath,
                srcLang = language,
                tgtLang = language,
                usePnc = true,
            )

        /** Pads clips shorter than one second to one second, with the audio centered in silence. */
        internal fun padToMinimum(samples: FloatArray, sampleRate: Int): FloatArray {
            // Clips of one second or longer are returned as the same array, not a copy.
            if (samples.size >= sampleRate) return samples
            // For example, at 16000 Hz a 10000-sample clip starts at offset (16000-10000)/2 =
            // 3000, with zeros before and after it; an empty clip becomes one second of silence.
            return FloatArray(sampleRate).also { samples.copyInto(it, destinationOffset = (sampleRate - samples.size) / 2) }
        }
    }
}
