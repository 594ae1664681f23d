package me.fensavel.whispertype.voice

/** A file that belongs to a model, relative to its folder. */
data class ModelArtifact(val path: String, val sha256: String)
