/*
 * Maps Transformer callbacks onto the suspended remove-audio call. Completion resumes it with the
 * output file's absolute path. An error resumes it with a VideoException that carries the export
 * message and cause, then deletes the partial output.
 */
package com.example.easy_video_editor.utils

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class RemoveAudioTransformerListener(
    private val continuation: CancellableContinuation<String>,
    private val outputFile: File,
) : Transformer.Listener {
    override fun onCompleted(
        composition: Composition,
        exportResult: ExportResult,
    ) {
        if (continuation.isActive) continuation.resume(outputFile.absolutePath)
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        // The isActive guard avoids resuming a coroutine that was cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resumeWithException(
                VideoException("Failed to remove audio: ${exportException.message}", exportException),
            )
        }
        outputFile.delete()
    }
}
