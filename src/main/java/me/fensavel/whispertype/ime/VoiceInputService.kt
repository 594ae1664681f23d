/*
 * An input method whose mic key toggles a recording. start wraps a LocalAsrEngine in a
 * RecordingSession and reads 100 ms blocks from AudioRecord on an IO coroutine into a segment
 * handoff. That handoff is VAD-based when the VAD model installs, or a PcmSegmentHandoff
 * otherwise, and it passes each segment back to be written as a WAV and offered to the session.
 * stop cancels capture, flushes the handoff, closes the session, waits for its worker and commits
 * the joined transcript. The recording and transcribing fields gate the mic key, and leaving the
 * field or destroying the service discards a run without committing.
 */
package me.fensavel.whispertype.ime

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.fensavel.whispertype.R
import me.fensavel.whispertype.SettingsActivity
import me.fensavel.whispertype.voice.LocalAsrEngine
import me.fensavel.whispertype.voice.ModelStore
import me.fensavel.whispertype.voice.PcmSegmentHandoff
import me.fensavel.whispertype.voice.SegmentBoundary
import me.fensavel.whispertype.voice.SegmentFile
import me.fensavel.whispertype.voice.SegmentHandoff
import me.fensavel.whispertype.voice.VadAssets
import me.fensavel.whispertype.voice.VadSegmentHandoff

/**
 * The keyboard: the mic key records, cuts the audio into segments, transcribes them on a worker
 * while recording goes on, and commits the joined text to the field when pressed again.
 */
class VoiceInputService : InputMethodService() {
    private val scope = MainScope()
    private var statusText: TextView? = null
    private var micKey: View? = null
    /**
     * Non-null exactly between start and either stop or cancelRecording.
     */
    private var recording: Recording? = null
    /**
     * True from stop until the transcript has been committed; onMicKey ignores presses while it is
     * set.
     */
    private var transcribing = false

    @Suppress("DEPRECATION")
    private val preferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /**
     * Everything stop and cancelRecording need to end one run.
     */
    private class Recording(val session: RecordingSession, val handoff: SegmentHandoff, val capture: Job, val ticks: Job)

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.keyboard_view, null)
        statusText = view.findViewById(R.id.status_text)
        /**
         * Kept so the key's background can show recording and it can give haptic feedback.
         */
        micKey = view.findViewById<View>(R.id.btn_mic)?.apply { setOnClickListener { onMicKey() } }
        view.findViewById<View>(R.id.btn_settings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        showStatus(getString(R.string.status_ready))
        return view
    }

    private fun onMicKey() {
        if (preferences.getBoolean("haptic", false)) {
            micKey?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        val current = recording
        // A press while recording stops, a press while idle starts, and a press during
        // transcription does nothing.
        if (current != null) stop(current) else if (!transcribing) start()
    }

    private fun start() {
        // Without the microphone permission only an error status is shown, and nothing is created.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return showStatus(getString(R.string.error_mic_permission))
        }
        val store = ModelStore(this)
        // Null when no id is active or its folder's manifest does not read.
        val model = store.active() ?: return showStatus(getString(R.string.error_no_model))
        val asr = LocalAsrEngine(model, store.language(model.spec.id))
        val session = RecordingSession(scope, asr)
        // The native model is freed when the worker completes for any reason, whether finished or
        // cancelled.
        session.worker.invokeOnCompletion { asr.release() }
        // The boundary that ended the previous segment, so each new segment is marked
        // startsAfterPause when that boundary was a Pause. The first segment sees null and is not
        // marked, and joinTranscriptParts spaces only the marked parts.
        var previous: SegmentBoundary? = null
        // Called from whichever thread drives the handoff: the capture coroutine, or finish()
        // inside stop.
        val deliver = { pcm: ByteArray, boundary: SegmentBoundary ->
            try {
                val file = File.createTempFile("segment", ".wav", cacheDir)
                LocalAsrEngine.writeWav(file, pcm, SAMPLE_RATE)
                session.offer(SegmentFile(file, startsAfterPause = previous == SegmentBoundary.Pause))
            } catch (error: IOException) {
                // A failed write is recorded on the session instead of thrown, so capture keeps
                // running.
                session.recordError(error.message ?: "Could not write a segment")
            }
            previous = boundary
        }
        val maxSegmentMs = model.spec.maxSegmentMs
        val handoff = VadAssets.ensureInstalled(this)?.let { VadSegmentHandoff.forModel(it, maxSegmentMs, deliver = deliver) }
            ?: PcmSegmentHandoff(maxSegmentMs, deliver)
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // The buffer is at least four reads (12,800 bytes), or the platform minimum if that is
        // larger.
        val audio = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, encoding,
            maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, encoding), READ_BYTES * 4),
        )
        audio.startRecording()
        val capture = scope.launch(Dispatchers.IO) {
            try {
                val buffer = ByteArray(READ_BYTES)
                // isActive is checked between blocking reads, so a cancel takes effect once the
                // current read returns.
                while (isActive) {
                    val read = audio.read(buffer, 0, buffer.size)
                    // A negative count is an AudioRecord error code; it is recorded and the loop
                    // ends.
                    if (read < 0) {
                        session.recordError("Microphone read failed ($read)")
                        break
                    }
                    handoff.append(buffer, 0, read)
                }
            } finally {
                // Runs on cancel, error or normal end, so the microphone is always stopped and
                // released.
                audio.stop()
                audio.release()
            }
        }
        val startedAt = SystemClock.elapsedRealtime()
        // Runs on the main thread until stop or cancelRecording cancels it.
        val ticks = scope.launch {
            while (true) {
                delay(1_000L)
                show(RecordingTick(SystemClock.elapsedRealtime() - startedAt))
            }
        }
        recording = Recording(session, handoff, capture, ticks)
        showStatus(getString(R.string.status_listening))
        micKey?.setBackgroundColor(getColor(R.color.key_bg_mic_active))
    }

    private fun show(tick: RecordingTick) {
        // For example, 75,400 ms gives 75 s, which is passed as minutes 1 and seconds 15.
        val seconds = tick.elapsedMs / 1_000L
        showStatus(getString(R.string.status_listening_elapsed, seconds / 60, seconds % 60))
    }

    private fun stop(current: Recording) {
        // Cleared at once, so a quick second press cannot stop the same run twice, and
        // transcribing blocks a new start until this finishes.
        recording = null
        transcribing = true
        micKey?.setBackgroundColor(getColor(R.color.key_bg_mic))
        current.ticks.cancel()
        current.capture.cancel()
        scope.launch {
            // finish must follow the last append; joining the cancelled capture job first
            // guarantees it.
            withContext(Dispatchers.IO) {
                current.capture.join()
                current.handoff.finish()
            }
            // Closed only after finish, so segments flushed by finish are offered before the
            // session closes.
            current.session.close()
            // No audio at all shows its own message instead of waiting on the worker.
            if (current.handoff.capturedBytes() == 0L) {
                showStatus(getString(R.string.error_no_audio))
            } else {
                showStatus(getString(R.string.status_transcribing))
                current.session.worker.join()
                val text = current.session.transcript()
                if (text.isNotEmpty()) commit(text)
                // No failure shows ready; a failure with no text shows the transcription error; a
                // failure with some text shows the partial-transcription status after committing.
                showStatus(getString(when {
                    current.session.failure == null -> R.string.status_ready
                    text.isEmpty() -> R.string.error_transcription
                    else -> R.string.status_partial_transcription
                }))
            }
            transcribing = false
        }
    }

    /** Types [text] at the cursor, spaced from a word before it and capitalised at a sentence start, as set. */
    private fun commit(text: String) {
        // Without a connected field nothing is typed.
        val connection = currentInputConnection ?: return
        // At most 64 characters before the cursor decide capitalisation and spacing.
        val before = connection.getTextBeforeCursor(CONTEXT_CHARS, 0)?.toString().orEmpty()
        var typed = text
        // Capitalises when the text before the cursor, with trailing whitespace trimmed, is empty
        // or ends in . ! or ?. For example, "Done. " trims to "Done.", so "next" becomes "Next".
        if (preferences.getBoolean("sentence_caps", false) && before.trimEnd().let { it.isEmpty() || it.last() in ".!?" }) {
            typed = typed.replaceFirstChar { it.uppercaseChar() }
        }
        // Adds a space only after a non-whitespace character: with "Hi" before the cursor, "there"
        // is typed as " there".
        if (preferences.getBoolean("auto_space", false) && before.isNotEmpty() && !before.last().isWhitespace()) {
            typed = " $typed"
        }
        connection.commitText(typed, 1)
    }

    private fun showStatus(status: String) {
        statusText?.text = status
    }

    /**
     * Discards the run: nothing is committed, and the session and handoff are cancelled instead of
     * finished.
     */
    private fun cancelRecording() {
        val current = recording ?: return
        recording = null
        current.ticks.cancel()
        current.capture.cancel()
        current.session.cancel()
        current.handoff.cancel()
        micKey?.setBackgroundColor(getColor(R.color.key_bg_mic))
        showStatus(getString(R.string.status_ready))
    }

    /**
     * Leaving the field ends any recording, so audio is never committed into a different field.
     */
    override fun onFinishInput() {
        cancelRecording()
        super.onFinishInput()
    }

    /**
     * Cancelling the scope also ends a stop coroutine that is still waiting to commit.
     */
    override fun onDestroy() {
        cancelRecording()
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        /**
         * Used both for AudioRecord and for the WAV header of each segment.
         */
        const val SAMPLE_RATE = 16_000
        // 100 ms of PCM16 mono at 16 kHz.
        const val READ_BYTES = 3_200
        /**
         * How much text before the cursor commit reads.
         */
        const val CONTEXT_CHARS = 64
    }
}
