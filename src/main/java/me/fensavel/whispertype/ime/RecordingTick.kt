/*
 * Carries elapsed recording time in milliseconds as one value.
 */
package me.fensavel.whispertype.ime

data class RecordingTick(val elapsedMs: Long)
