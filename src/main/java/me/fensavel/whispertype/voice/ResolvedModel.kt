/*
 * Binds a model spec to its resolved directory; file joins relative paths onto it.
 */
package me.fensavel.whispertype.voice

import java.io.File

data class ResolvedModel(
    val spec: ModelSpec,
    val directory: File,
    val generation: String
) {
    fun file(path: String) = File(directory, path)
}
