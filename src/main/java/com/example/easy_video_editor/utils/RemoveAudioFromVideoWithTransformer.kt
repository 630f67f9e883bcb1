/*
 * Exports a copy of one video with its audio dropped, suspending until the Transformer finishes.
 * setRemoveAudio on the edited item strips the audio. RemoveAudioTransformerListener resumes the
 * coroutine with the output path, or with a VideoException, and deletes the output on failure.
 * During the export a main-looper runnable reports progress, and cancellation stops the
 * transformer and deletes the partial file.
 */
package com.example.easy_video_editor.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Writes a video-only copy of the input via Media3.
 */
suspend fun removeAudioWithTransformer(
    videoPath: String,
    context: Context,
    outputFile: File,
): String =
    suspendCancellableCoroutine { continuation ->
        val mediaItem =
            MediaItem.Builder()
                .setUri(Uri.fromFile(File(videoPath)))
                .build()

        val editedMediaItem =
            EditedMediaItem.Builder(mediaItem)
                .setRemoveAudio(true)
                .build()

        val transformer =
            Transformer.Builder(context)
                .addListener(
                    RemoveAudioTransformerListener(
                        continuation = continuation,
                        outputFile = outputFile,
                    ),
                )
                .build()

        transformer.start(editedMediaItem, outputFile.absolutePath)

        val progressHolder = ProgressHolder()
        // Progress is polled on the main looper whatever thread called this, so ProgressManager
        // receives its reports there.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(
            RemoveAudioProgressRunnable(
                transformer = transformer,
                progressHolder = progressHolder,
                mainHandler = mainHandler,
            ),
        )

        continuation.invokeOnCancellation(
            CancelRemoveAudio(
                transformer = transformer,
                outputFile = outputFile,
            ),
        )
    }
