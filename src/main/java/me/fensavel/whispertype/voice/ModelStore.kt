/*
 * Reads model folders through ModelManifest and keeps the active id and each model's language in
 * SharedPreferences. The settings screen and the keyboard each make their own instance and share
 * state only through these files and preferences.
 */
package me.fensavel.whispertype.voice

import android.content.Context
import android.preference.PreferenceManager
import java.io.File

/**
 * The installed models (each in filesDir/models/<id>/ with its model.json), the active one, and
 * the language chosen for each, kept in the default SharedPreferences.
 */
class ModelStore(context: Context) {
    /**
     * Each child folder is one model, named by its id.
     */
    val modelsDirectory = File(context.filesDir, "models")

    @Suppress("DEPRECATION")
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** The models whose manifests read; a folder with an invalid one is left out. */
    fun installed(): List<ResolvedModel> =
        modelsDirectory.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.mapNotNull { resolve(it) }

    var activeId: String?
        get() = preferences.getString(ACTIVE_MODEL, null)
        set(id) = preferences.edit().putString(ACTIVE_MODEL, id).apply()

    /**
     * Null when no id is stored or that folder's manifest does not read.
     */
    fun active(): ResolvedModel? = activeId?.let { resolve(File(modelsDirectory, it)) }

    /**
     * Stored under language_<id>; null until the user picks one.
     */
    fun language(id: String): String? = preferences.getString("language_$id", null)

    fun setLanguage(id: String, code: String) = preferences.edit().putString("language_$id", code).apply()

    /**
     * Only IllegalArgumentException from the manifest marks a folder invalid; other exceptions
     * propagate.
     */
    private fun resolve(directory: File): ResolvedModel? = try {
        ModelManifest.read(directory).let { ResolvedModel(it.spec, directory, it.generation) }
    } catch (invalid: IllegalArgumentException) {
        null
    }

    private companion object {
        const val ACTIVE_MODEL = "active_model"
    }
}
