/*
 * Turns the Transformer's completion or failure callbacks into the result of a suspended merge
 * call. On success it resumes the coroutine with the output path. On failure it resumes it with a
 * VideoException that wraps the export error, then deletes the partial output file.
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

/**
 * [Transformer.Listener] that bridges Media3 export callbacks to the suspended merge coroutine.
 */
internal class MergeTransformerListener(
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
        // The isActive check skips the resume when the coroutine was already cancelled or resumed,
        // but the file is deleted in either case.
        if (continuation.isActive) {
            continuation.resumeWithException(
                VideoException("Failed to merge videos: ${exportException.message}", exportException),
            )
        }
        outputFile.delete()
    }
}
