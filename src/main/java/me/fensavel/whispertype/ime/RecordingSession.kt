/*
 * Transcribes recorded audio segments in order on one background IO coroutine and collects the
 * text. offer pushes segments into an unbounded channel, and the worker sends each WAV file to the
 * local ASR engine, keeps non-blank text with its pause flag, remembers the first real error and
 * deletes the file. close lets queued work finish, while cancel drops it and deletes every tracked
 * file.
 */
package me.fensavel.whispertype.ime

import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import me.fensavel.whispertype.voice.LocalAsrEngine
import me.fensavel.whispertype.voice.SegmentFile
import me.fensavel.whispertype.voice.TranscriptPart
import me.fensavel.whispertype.voice.joinTranscriptParts

internal class RecordingSession(
    scope: CoroutineScope,
    private val asr: LocalAsrEngine
) {
    private val queue = Channel<SegmentFile>(Channel.UNLIMITED)
    private val texts = mutableListOf<TranscriptPart>()
    /**
     * Holds files that were offered but not yet deleted. Caller threads and the worker both touch
     * it, and it is locked explicitly while iterated.
     */
    private val queuedFiles = Collections.synchronizedSet(mutableSetOf<File>())
    @Volatile
    private var cancelledFlag = false
    @Volatile
    private var failureMessage: String? = null

    val worker: Job = scope.launch(Dispatchers.IO) {
        try {
            for (segment in queue) {
                val file = segment.file
                try {
                    coroutineContext.ensureActive()
                    val result = asr.transcribeWav(file)
                    // Checked again after the call, so a cancel during a slow transcription
                    // discards its result.
                    coroutineContext.ensureActive()
                    when (result) {
                        is LocalAsrEngine.Result.Success -> {
                            if (result.text.isNotBlank()) {
                                texts += TranscriptPart(result.text, segment.startsAfterPause)
                            }
                        }

                        is LocalAsrEngine.Result.Error -> {
                            // NO_SPEECH is not a failure, and only the first other message is
                            // kept.
                            if (result.message != LocalAsrEngine.NO_SPEECH && failureMessage == null) {
                                failureMessage = result.message
                            }
                        }
                    }
                } finally {
                    // Runs on success, error or cancellation, so no processed file is left behind.
                    deleteTracked(file)
                }
            }
        } catch (ignored: CancellationException) {
            // Normal shutdown path after cancelling the worker.
        } finally {
            // Segments still buffered are discarded here, and their files stay in queuedFiles to
            // be removed next.
            queue.cancel()
            deleteAllTracked()
        }
    }

    val cancelled: Boolean get() = cancelledFlag
    val failure: String? get() = failureMessage

    fun offer(segment: SegmentFile) {
        if (cancelledFlag) {
            segment.file.delete()
            return
        }
        queuedFiles += segment.file
        // Fails once the channel is closed or cancelled, so the file is deleted instead.
        val sent = queue.trySend(segment).isSuccess
        if (!sent) {
            deleteTracked(segment.file)
        }
    }

    fun close() {
        queue.close()
    }

    fun cancel() {
        cancelledFlag = true
        queue.cancel()
        deleteAllTracked()
        worker.cancel()
    }

    fun recordError(message: String) {
        if (failureMessage == null) {
            failureMessage = message
        }
    }

    fun transcript(): String = joinTranscriptParts(texts)

    private fun deleteTracked(file: File) {
        queuedFiles.remove(file)
        file.delete()
    }

    private fun deleteAllTracked() {
        synchronized(queuedFiles) {
            queuedFiles.forEach { it.delete() }
            queuedFiles.clear()
        }
    }
}
