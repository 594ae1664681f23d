/*
 * Builds one sherpa-onnx offline recognizer for a Whisper encoder and decoder when the engine is
 * constructed, then decodes each call's samples on a fresh stream. The recognizer is reused across
 * calls until release.
 */
package me.fensavel.whispertype.voice

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

/**
 * Whisper exports on CPU via sherpa-onnx. An empty language lets Whisper detect it.
 */
class SherpaWhisperEngine(
    encoderPath: String,
    decoderPath: String,
    tokensPath: String,
    numThreads: Int = 2,
    language: String = "",
) : AsrEngine {

    /**
     * A null asset manager makes the paths filesystem paths; decoding is greedy, runs on the CPU,
     * and the task is transcription, not translation.
     */
    private val recognizer: OfflineRecognizer = OfflineRecognizer(
        assetManager = null,
        config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = encoderPath,
                    decoder = decoderPath,
                    language = language,
                    task = "transcribe",
                ),
                tokens = tokensPath,
                numThreads = numThreads,
                provider = "cpu",
                modelType = "whisper",
            ),
            decodingMethod = "greedy_search",
        ),
    )

    override fun transcribe(samples: FloatArray, sampleRate: Int): String {
        // A new stream per call, released in finally even when decoding throws.
        val stream: OfflineStream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            // The trim drops surrounding whitespace, such as a leading space, from the result
            // text.
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    /**
     * Frees the native recognizer; transcribe must not be called afterwards.
     */
    override fun release() = recognizer.release()
}
