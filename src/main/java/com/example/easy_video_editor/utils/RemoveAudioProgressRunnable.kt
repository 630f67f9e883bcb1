/*
 * Reads the transformer's progress and reports it to ProgressManager as a fraction, rescheduling
 * itself on the handler every 200 ms.
 */
package com.example.easy_video_editor.utils

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

/**
 * Handler loop that reads Media3 progress and forwards values to [ProgressManager].
 */
internal class RemoveAudioProgressRunnable(
    private val transformer: Transformer,
    private val progressHolder: ProgressHolder,
    private val mainHandler: Handler,
) : Runnable {
    override fun run() {
        val videoProgressState = transformer.getProgress(progressHolder)
        // A percentage of 50 is reported as 0.5.
        if (progressHolder.progress >= 0) {
            ProgressManager.getInstance().reportProgress(progressHolder.progress / 100.0)
        }
        // Rescheduling stops once the transformer reports that no export is in progress.
        if (videoProgressState != Transformer.PROGRESS_STATE_NOT_STARTED) {
            mainHandler.postDelayed(this, 200L)
        }
    }
}
