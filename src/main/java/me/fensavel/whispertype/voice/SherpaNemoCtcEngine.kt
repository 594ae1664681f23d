/*
 * Turns a clip of float samples into text with a NeMo CTC model through a sherpa-onnx offline
 * recognizer, which is built once and shared across calls. Each transcribe call puts LEAD_IN_MS of
 * silence in front of the clip, decodes it in a new stream with greedy search and returns the
 * trimmed text, releasing the stream in finally.
 */
package me.fensavel.whispertype.voice

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream

/**
 * NeMo CTC (EncDecCTCModel exports) on CPU via sherpa-onnx.
 * Every non-empty clip is prefixed with LEAD_IN_MS of silence.
 */
class SherpaNemoCtcEngine(
    modelPath: String,
    tokensPath: String,
    numThreads: Int = 2,
) : AsrEngine {

    private val recognizer: OfflineRecognizer = OfflineRecognizer(
        assetManager = null,
        config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                nemo = OfflineNemoEncDecCtcModelConfig(model = modelPath),
                tokens = tokensPath,
                numThreads = numThreads,
                provider = "cpu",
            ),
            decodingMethod = "greedy_search",
        ),
    )

    override fun transcribe(samples: FloatArray, sampleRate: Int): String {
        val stream: OfflineStream = recognizer.createStream()
        try {
            stream.acceptWaveform(withLeadIn(samples, sampleRate), sampleRate)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    override fun release() = recognizer.release()

    companion object {
        const val LEAD_IN_MS = 200L

        internal fun withLeadIn(samples: FloatArray, sampleRate: Int): FloatArray {
            // At 16000 Hz this is 16000*200/1000 = 3200 zero samples; the product is computed as a
            // Long before toInt.
            val leadIn = (sampleRate * LEAD_IN_MS / 1000L).toInt()
            // An empty clip gets no lead-in and is passed on unchanged.
            if (samples.isEmpty()) return samples
            // The new array is zero-filled, so copying the audio to offset leadIn leaves leadIn
            // silent samples in front of it.
            return FloatArray(samples.size + leadIn).also { samples.copyInto(it, destinationOffset = leadIn) }
        }
    }
}
