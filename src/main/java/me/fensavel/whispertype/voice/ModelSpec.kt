/*
 * Describes one speech model: its identity, size, file layout, language policy and artifacts. Its
 * segment-length cap defaults from the layout and is validated against the layout at construction.
 */
package me.fensavel.whispertype.voice

data class ModelSpec(
    val id: String,
    val title: String,
    val approxSizeMb: Int,
    val layout: ModelLayout,
    val languagePolicy: LanguagePolicy,
    val artifacts: List<ModelArtifact>,
    val description: String = "",
    val sourceUrl: String = "",
    val license: String = "",
    val revision: String = "",
    val maxSegmentMs: Long = defaultMaxSegmentMs(layout)
) {
    init {
        validateMaxSegmentMs(maxSegmentMs, layout)
    }
}
