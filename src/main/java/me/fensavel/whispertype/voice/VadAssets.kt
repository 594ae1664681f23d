package me.fensavel.whispertype.voice

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Copies the Silero VAD model out of assets into app storage once: sherpa-onnx
 * opens models by filesystem path, while Android assets live inside the APK.
 */
object VadAssets {

    /** Asset path the model ships at. */
    const val ASSET_PATH = "vad/silero_vad.onnx"

    // Expected model size; a length check catches a truncated or stale copy
    // without hashing.
    const val SIZE_BYTES = 643_854L

    private const val FILE_NAME = "silero_vad.onnx"

    private const val TAG = "WhisperType"

    /**
     * The installed model file, copying it in on first use. Returns null on
     * failure.
     */
    fun ensureInstalled(context: Context): File? {
        val app = context.applicationContext
        val target = File(File(app.filesDir, "vad"), FILE_NAME)
        // A file with any other length is overwritten below.
        if (target.isFile && target.length() == SIZE_BYTES) return target

        return try {
            val directory = target.parentFile
            // Continues only if the directory exists or could be created. A null parent or a
            // failed mkdirs returns null.
            if (directory?.isDirectory != true && directory?.mkdirs() != true) return null
            app.assets.open(ASSET_PATH).use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }
            // A copy that ends short of SIZE_BYTES returns null. The partial file stays and is
            // overwritten on the next call.
            target.takeIf { it.length() == SIZE_BYTES }
        } catch (error: Exception) {
            Log.e(TAG, "Failed to install the VAD model", error)
            null
        }
    }
}
