/*
 * Test helpers that stand in for the device. They advance the main looper alongside wall time,
 * feed a shadow microphone from a byte array, build model zips from a folder, and click through
 * the settings import. importThroughScreen relies on idleUntil because the import runs on a real
 * IO thread while the UI runs on the paused main looper.
 */
package me.fensavel.whispertype

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import me.fensavel.whispertype.databinding.ActivitySettingsBinding
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

// The host's part, for the tests and StartApp: the device's clock, the microphone and the user's picks.

/** Runs the main looper, its clock keeping pace, until [condition] holds. */
fun idleUntil(condition: () -> Boolean) {
    // Gives up with "Timed out" after 60 seconds of wall time.
    val deadline = System.currentTimeMillis() + 60_000L
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Advances the looper's clock by 10 ms and also sleeps 10 ms, so delay-based coroutines
        // and real IO threads move forward together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Plays 16 kHz PCM16 to the microphone, at its own pace when [realTime], and counts the bytes played; then reads come back empty. */
fun playToMicrophone(pcm: ByteArray, realTime: Boolean = false) = AtomicInteger().also { played ->
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // The shared count tracks how far playback has got; once the array is used up every
            // read returns 0.
            val count = minOf(sizeInBytes, pcm.size - played.get())
            System.arraycopy(pcm, played.get(), audioData, offsetInBytes, count)
            // Sleeps 5 ms on an empty read so the capture loop does not spin. In real time, 16 kHz
            // PCM16 mono is 32 bytes per ms, so a 3,200-byte read sleeps 100 ms.
            Thread.sleep(if (count == 0) 5L else if (realTime) count / 32L else 0L)
            return count.also { played.addAndGet(it) }
        }
    })
}

/** A zip of [folder]'s files, its model.json edited by [edit]. */
fun zipOf(folder: File, edit: JSONObject.() -> Unit = {}): Uri {
    // Only the folder's top-level files are added, each as a root entry under its own name.
    val zip = File.createTempFile("model", ".zip")
    ZipOutputStream(zip.outputStream()).use { out ->
        for (file in folder.listFiles()!!) {
            out.putNextEntry(ZipEntry(file.name))
            // model.json is parsed, edited and written out again, so a test can alter or break
            // manifest fields.
            out.write(if (file.name == "model.json") JSONObject(file.readText()).apply(edit).toString().toByteArray() else file.readBytes())
        }
    }
    return Uri.fromFile(zip)
}

/**
 * The first child of the content view is the root of the layout passed to setContentView.
 */
fun settingsBinding(activity: Activity) =
    ActivitySettingsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

/** Picks [zip] in the settings screen's import and returns the message the screen shows. */
fun importThroughScreen(activity: Activity, zip: Uri): String {
    val binding = settingsBinding(activity)
    binding.btnImport.performClick()
    // The import button started ACTION_OPEN_DOCUMENT for a result, and the test answers it with
    // the zip as a successful pick.
    val pick = shadowOf(activity).nextStartedActivityForResult
    check(pick.intent.action == Intent.ACTION_OPEN_DOCUMENT)
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(zip))
    // The progress bar is hidden once the import coroutine ends, whether the import succeeded or
    // failed.
    idleUntil { binding.modelProgress.visibility != View.VISIBLE }
    // The toast is the screen's only report of the import's outcome.
    return ShadowToast.getTextOfLatestToast().toString()
}
