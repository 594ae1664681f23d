/*
 * Describes which model files each speech backend needs. Each variant holds its file paths by role
 * and lists them in requiredPaths, so callers can check that the files exist without knowing which
 * backend it is.
 */
package me.fensavel.whispertype.voice

sealed class ModelLayout {
    abstract val requiredPaths: List<String>

    data class Whisper(
        val encoder: String,
        val decoder: String,
        val tokens: String,
    ) : ModelLayout() {
        override val requiredPaths = listOf(encoder, decoder, tokens)
    }

    data class NemoCtc(
        val model: String,
        val tokens: String,
    ) : ModelLayout() {
        override val requiredPaths = listOf(model, tokens)
    }

    data class Canary(
        val encoder: String,
        val decoder: String,
        val tokens: String,
    ) : ModelLayout() {
        override val requiredPaths = listOf(encoder, decoder, tokens)
    }
}
