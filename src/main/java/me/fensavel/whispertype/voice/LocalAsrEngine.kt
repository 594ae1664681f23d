/*
 * Wraps an AsrEngine. The secondary constructor resolves the language through languageFor and
 * builds the sherpa engine that matches the model's layout. transcribeWav reads a segment with
 * readWav, runs the engine, and turns blank text or any exception into Result.Error, so callers
 * never see a throw. writeWav produces the 44-byte header that readWav parses, and the keyboard
 * uses it to store each segment.
 */
package me.fensavel.whispertype.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Transcribes segment WAV files with the engine that a model's layout names, in the language its
 * policy and the user's choice give.
 */
class LocalAsrEngine(private val engine: AsrEngine) {

    /**
     * The stored choice counts only if the policy is Selectable and lists it; otherwise the policy
     * decides.
     */
    constructor(model: ResolvedModel, chosenLanguage: String?) :
        this(createEngine(model, languageFor(model.spec.languagePolicy, chosenLanguage)))

    sealed class Result {
        data class Success(val text: String) : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * Blank engine output is reported as the NO_SPEECH error instead of an empty success.
     */
    fun transcribeWav(file: File): Result = try {
        val (samples, sampleRate) = readWav(file)
        val text = engine.transcribe(samples, sampleRate)
        if (text.isBlank()) Result.Error(NO_SPEECH) else Result.Success(text)
    } catch (error: Exception) {
        // Falls back to the exception's class name when it has no message.
        Result.Error(error.message ?: error.javaClass.simpleName)
    }

    fun release() = engine.release()

    companion object {
        const val NO_SPEECH = "No speech detected"

        /** Null leaves the language to the engine: its own default, or detection. */
        fun languageFor(policy: LanguagePolicy, chosen: String?): String? = when (policy) {
            is LanguagePolicy.Automatic -> null
            is LanguagePolicy.Fixed -> policy.code
            is LanguagePolicy.Selectable -> chosen?.takeIf { it in policy.codes } ?: policy.defaultCode
        }

        // Whisper turns a null language into "", and Canary with a null language uses its
        // constructor's default; NemoCtc takes no language.
        private fun createEngine(model: ResolvedModel, language: String?): AsrEngine {
            // Resolves a layout-relative name inside the model's folder through
            // ResolvedModel.file.
            fun path(name: String) = model.file(name).absolutePath
            return when (val layout = model.spec.layout) {
                // An empty language is Whisper's own auto-detect.
                is ModelLayout.Whisper ->
                    SherpaWhisperEngine(path(layout.encoder), path(layout.decoder), path(layout.tokens), language = language ?: "")
                is ModelLayout.NemoCtc -> SherpaNemoCtcEngine(path(layout.model), path(layout.tokens))
                is ModelLayout.Canary -> language?.let {
                    SherpaCanaryEngine(path(layout.encoder), path(layout.decoder), path(layout.tokens), language = it)
                } ?: SherpaCanaryEngine(path(layout.encoder), path(layout.decoder), path(layout.tokens))
            }
        }

        /** Reads a RIFF WAV of PCM16 mono into samples in [-1, 1) and its sample rate. */
        internal fun readWav(file: File): Pair<FloatArray, Int> {
            // The whole file is read into memory, and every field is read little-endian as RIFF
            // requires.
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF tag must be at offset 0 and the WAVE tag at offset 8.
            require(bytes.remaining() >= 12 && bytes.getInt(0) == RIFF && bytes.getInt(8) == WAVE) { "Not a WAV file" }
            // Chunks start right after the 12-byte RIFF header; each one is an id, a 4-byte size
            // and a body.
            var position = 12
            var sampleRate = 0
            while (position + 8 <= bytes.limit()) {
                val id = bytes.getInt(position)
                val size = bytes.getInt(position + 4)
                val body = position + 8
                require(size >= 0) { "Invalid WAV chunk size" }
                if (id == FMT) {
                    // The fmt body must give format 1 (PCM) at offset 0, one channel at offset 2,
                    // and 16 bits per sample at offset 14; the rate is read from offset 4.
                    require(bytes.getShort(body).toInt() == 1 && bytes.getShort(body + 2).toInt() == 1 &&
                        bytes.getShort(body + 14).toInt() == 16) { "WAV must be PCM16 mono" }
                    sampleRate = bytes.getInt(body + 4)
                } else if (id == DATA) {
                    // The fmt chunk must come before data, or the rate is still 0.
                    require(sampleRate > 0) { "WAV format chunk is missing" }
                    // A streamed WAV may claim more data than it holds.
                    val end = minOf(body.toLong() + size, bytes.limit().toLong()).toInt()
                    // Each 16-bit sample is divided by 32768, so -32768 maps to -1 and 32767 to
                    // about 0.99997; an odd trailing byte is dropped.
                    return FloatArray((end - body) / 2) { bytes.getShort(body + 2 * it) / 32768f } to sampleRate
                }
                // Chunks are padded to an even length: a size of 5 puts the next chunk at body +
                // 6.
                position = body + size + (size and 1)
            }
            // Reached only when the chunks end without a data chunk.
            throw IllegalArgumentException("WAV data chunk is missing")
        }

        /** Writes PCM16 mono bytes as a RIFF WAV. */
        fun writeWav(file: File, pcm: ByteArray, sampleRate: Int) {
            // The RIFF size is 36 + pcm.size, which counts WAVE, the 24-byte fmt chunk and the
            // 8-byte data header. The byte rate is sampleRate × 2, for example 32000 at 16 kHz,
            // and the block align is 2.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(RIFF).putInt(36 + pcm.size).putInt(WAVE)
                .putInt(FMT).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort(2).putShort(16)
                .putInt(DATA).putInt(pcm.size)
            file.outputStream().use {
                it.write(header.array())
                it.write(pcm)
            }
        }

        private const val RIFF = 0x46464952 // "RIFF"
        private const val WAVE = 0x45564157 // "WAVE"
        private const val FMT = 0x20746d66 // "fmt "
        private const val DATA = 0x61746164 // "data"
    }
}
