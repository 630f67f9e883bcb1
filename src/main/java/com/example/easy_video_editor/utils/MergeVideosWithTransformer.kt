/*
 * Joins the given clips end to end into one file, suspending until a Media3 Transformer export
 * finishes. Each clip gets the same Presentation effect sized to the layout canvas. The clips form
 * a single sequence that takes audio and video from them, and that composition is exported to
 * outputFile. MergeTransformerListener resumes the coroutine with the output path or a
 * VideoException. A main-looper runnable reports progress until the transformer reports
 * PROGRESS_STATE_NOT_STARTED, and cancelling the coroutine cancels the transformer and deletes the
 * output.
 */
package com.example.easy_video_editor.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Merges clips with Media3 in-pipeline presentation (scale / letterbox).
 */
suspend fun mergeVideosWithTransformer(
    layout: MergeLayout,
    videoPaths: List<String>,
    context: Context,
    outputFile: File,
): String =
    suspendCancellableCoroutine { continuation ->
        // LAYOUT_SCALE_TO_FIT_WITH_CROP would zoom and cut edges; SCALE_TO_FIT letterboxes instead.
        val presentation =
            Presentation.createForWidthAndHeight(
                layout.canvas.width,
                layout.canvas.height,
                Presentation.LAYOUT_SCALE_TO_FIT,
            )

        // One Presentation instance is shared by every clip, so all of them come out at the canvas
        // size.
        val editedItems =
            videoPaths.map { path ->
                EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(path))))
                    .setEffects(Effects(emptyList(), listOf(presentation)))
                    .build()
            }

        val sequence = EditedMediaItemSequence.withAudioAndVideoFrom(editedItems)
        val composition = Composition.Builder(listOf(sequence)).build()

        val transformer =
            Transformer.Builder(context)
                .addListener(
                    MergeTransformerListener(
                        continuation = continuation,
                        outputFile = outputFile,
                    ),
                )
                .build()

        transformer.start(composition, outputFile.absolutePath)

        val progressHolder = ProgressHolder()
        // Progress is polled on the main looper, and RemoveAudioProgressRunnable keeps posting itself
        // on this same handler.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(
            RemoveAudioProgressRunnable(
                transformer = transformer,
                progressHolder = progressHolder,
                mainHandler = mainHandler,
            ),
        )

        // This is registered after start so the handler has a running transformer to cancel; if
        // the coroutine is already cancelled, kotlinx runs the handler at once.
        continuation.invokeOnCancellation(
            CancelRemoveAudio(
                transformer = transformer,
                outputFile = outputFile,
            ),
        )
    }
