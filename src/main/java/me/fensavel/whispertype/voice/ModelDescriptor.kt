/*
 * Sets segment-length limits in milliseconds for each model layout: a default per layout, and a
 * check against the shared 5–60 s range with tighter Whisper and Canary caps.
 */
package me.fensavel.whispertype.voice

const val MIN_SEGMENT_MS = 5_000L
const val MAX_SEGMENT_MS = 60_000L
const val CANARY_MAX_SEGMENT_MS = 30_000L

fun defaultMaxSegmentMs(layout: ModelLayout): Long = when (layout) {
    is ModelLayout.Whisper -> 28_000L
    is ModelLayout.NemoCtc -> 45_000L
    is ModelLayout.Canary -> CANARY_MAX_SEGMENT_MS
}

/**
 * Throws IllegalArgumentException when a check fails; for example, 45_000 passes for NemoCtc but
 * fails for Whisper.
 */
fun validateMaxSegmentMs(value: Long, layout: ModelLayout): Long {
    require(value in MIN_SEGMENT_MS..MAX_SEGMENT_MS) {
        "maxSegmentMs must be between $MIN_SEGMENT_MS and $MAX_SEGMENT_MS"
    }
    if (layout is ModelLayout.Whisper) {
        require(value <= 28_000L) { "Whisper maxSegmentMs must not exceed 28000" }
    }
    if (layout is ModelLayout.Canary) {
        require(value <= CANARY_MAX_SEGMENT_MS) { "Canary maxSegmentMs must not exceed $CANARY_MAX_SEGMENT_MS" }
    }
    return value
}

fun formatTranscript(text: String): String = text.trim()
