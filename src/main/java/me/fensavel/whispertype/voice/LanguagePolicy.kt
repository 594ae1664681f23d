/*
 * Declares how a model's language is chosen; LocalAsrEngine.languageFor combines it with the
 * user's stored choice, and the settings screen builds its picker from it.
 */
package me.fensavel.whispertype.voice

/** Which language a model transcribes in, as its model.json declares it. */
sealed class LanguagePolicy {
    /** The model detects the language itself, or has only its own default. */
    data class Automatic(val label: String) : LanguagePolicy()

    /**
     * A single language that is always used; any stored choice is ignored.
     */
    data class Fixed(val code: String, val label: String) : LanguagePolicy()

    /** The user picks one of [codes]; [defaultCode] applies until then. An empty code means auto-detect. */
    data class Selectable(val codes: List<String>, val defaultCode: String) : LanguagePolicy()
}
