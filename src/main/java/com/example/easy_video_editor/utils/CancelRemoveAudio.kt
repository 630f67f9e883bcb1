package com.example.easy_video_editor.utils

import androidx.media3.transformer.Transformer
import java.io.File

/**
 * Cancels an in-flight transformer and removes partial output when the coroutine is cancelled.
 */
internal class CancelRemoveAudio(
    private val transformer: Transformer,
    private val outputFile: File,
) : (Throwable?) -> Unit {
    /**
     * Runs on coroutine cancellation; the partial output file is deleted after the export is
     * stopped.
     */
    override fun invoke(cause: Throwable?) {
        transformer.cancel()
        outputFile.delete()
    }
}
