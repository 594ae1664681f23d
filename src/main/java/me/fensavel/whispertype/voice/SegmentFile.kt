package me.fensavel.whispertype.voice

import java.io.File

data class SegmentFile(
    val file: File,
    /** Whether a pause preceded this segment. */
    val startsAfterPause: Boolean
)
