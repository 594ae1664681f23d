package me.fensavel.whispertype.voice

/**
 * One transcribed piece with the boundary context the assembler
 * needs: whether this part starts after a detected pause.
 */
data class TranscriptPart(val text: String, val startsAfterPause: Boolean)
