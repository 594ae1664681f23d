package me.fensavel.whispertype.voice

/** A speech recognizer for one model. */
interface AsrEngine {
    /** Transcribes mono samples in [-1, 1). */
    fun transcribe(samples: FloatArray, sampleRate: Int): String

    /** Frees the model. The engine must not be used afterwards. */
    fun release()
}
