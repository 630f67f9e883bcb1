/*
 * Runs one Media3 Transformer export at a time. export resolves a canvas size on a worker thread.
 * On the main looper it then builds one sequence of trimmed clips, each scaled to that canvas, and
 * starts writing to outputPath. The Flutter result is parked in pending and answered once, by
 * completion, error, cancellation or a newer export. pending, running and runningOutput are only
 * touched in main-looper posts and in listener callbacks of a Transformer built on that looper.
 */
package ai.zenrabex.native_video_composer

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
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread

internal object CompositionExporter {
    /**
     * The export's result is held until the job ends, so the Dart call awaits the whole export and
     * not just its start.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * The progress poller compares this by identity to tell whether its job is still current.
     */
    internal var running: Transformer? = null
    /**
     * The target path of the running job, kept so that a cancel or a replacing export can delete
     * the partial output.
     */
    internal var runningOutput: String? = null

    /**
     * Always replies success to its own result, even when nothing is running; only the parked
     * export result gets export_cancelled.
     */
    fun cancel(result: MethodChannel.Result) {
        Handler(Looper.getMainLooper()).post {
            val transformer = running
            if (transformer == null) {
                result.success(null)
                return@post
            }
            transformer.cancel()
            runningOutput?.let { File(it).delete() } // drop the partial file
            takePending()?.error("export_cancelled", "Export cancelled", null)
            running = null
            runningOutput = null
            result.success(null)
        }
    }

    /**
     * Hands out the parked result at most once and clears it, so no Flutter Result is replied to
     * twice.
     */
    private fun takePending(): MethodChannel.Result? =
        pending.also { pending = null }

    fun export(
        context: Context,
        call: MethodCall,
        progress: EventSinkHolder,
        result: MethodChannel.Result,
    ) {
        // A missing outputPath fails with bad_args before any thread starts, while missing clips
        // become an empty list.
        val outputPath = call.argument<String>("outputPath") ?: run {
            result.error("bad_args", "outputPath required", null)
            return
        }
        val clips = call.argument<List<Map<String, Any>>>("clips") ?: emptyList()

        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            // Resolve the canvas off the main thread.
            val canvas: CanvasResolver.Size
            try {
                canvas = CanvasResolver.resolve(
                    context,
                    clips.map { it["sourcePath"] as String },
                    CanvasResolver.maxLongEdge(call.argument<String>("preset")),
                )
            } catch (e: Exception) {
                // This also covers a clip without a string sourcePath; the reply is posted because
                // Flutter results are answered on the main thread.
                mainHandler.post { result.error("export_failed", e.message, null) }
                return@thread
            }

            mainHandler.post {
                try {
                    // Clears any file already at the target path before the new job writes there.
                    File(outputPath).delete()
                    // A second export started while one runs replaces it: the first is
                    // cancelled, its partial file dropped and its result failed.
                    running?.cancel()
                    runningOutput?.let { File(it).delete() }
                    takePending()?.error("export_cancelled", "Export cancelled", null)
                    pending = result
                    runningOutput = outputPath
                    // One Presentation is shared by every clip, so each clip's frames are scaled
                    // to fit the same canvas with their aspect ratio kept.
                    val presentation = Presentation.createForWidthAndHeight(
                        canvas.width, canvas.height, Presentation.LAYOUT_SCALE_TO_FIT,
                    )

                    // Trim bounds arrive as any Number and become Long milliseconds; trimStartMs
                    // 1500 and trimEndMs 4000 keep 2.5 s of the source. A missing key or a wrong
                    // type throws and ends in the export_failed catch below.
                    val items = clips.map { clip ->
                        val mediaItem = MediaItem.Builder()
                            .setUri(Uri.parse(clip["sourcePath"] as String))
                            .setClippingConfiguration(
                                MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs((clip["trimStartMs"] as Number).toLong())
                                    .setEndPositionMs((clip["trimEndMs"] as Number).toLong())
                                    .build(),
                            ).build()
                        EditedMediaItem.Builder(mediaItem)
                            .setEffects(Effects(emptyList(), listOf(presentation)))
                            .build()
                    }

                    // All clips go into one sequence, so they play back to back in list order.
                    val composition = Composition.Builder(
                        listOf(EditedMediaItemSequence.withAudioAndVideoFrom(items)),
                    ).build()

                    val transformer = Transformer.Builder(context)
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                running = null
                                runningOutput = null
                                // Sends 1.0 explicitly, since the last poll may have reported
                                // less.
                                progress.send(1.0)
                                takePending()?.success(outputPath)
                            }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exception: ExportException,
                            ) {
                                running = null
                                runningOutput = null
                                takePending()?.error("export_failed", exception.message, null)
                            }
                        })
                        .build()
                    // Set before start so that the poller and cancel see this job as current.
                    running = transformer
                    transformer.start(composition, outputPath)

                    val holder = ProgressHolder()
                    mainHandler.postDelayed(object : Runnable {
                        override fun run() {
                            // Polling stops once the job completes, fails, is cancelled or is
                            // replaced, because each of these changes running.
                            if (running !== transformer) return
                            val state = transformer.getProgress(holder)
                            if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                                // holder.progress is a percentage, so 42 is sent as 0.42; the poll
                                // reschedules only while the state is not NOT_STARTED.
                                progress.send(holder.progress / 100.0)
                                mainHandler.postDelayed(this, 200)
                            }
                        }
                    }, 200)
                } catch (e: Exception) {
                    // A failure while building or starting resets the shared state and fails the
                    // parked result, which by now is this call's own.
                    running = null
                    runningOutput = null
                    takePending()?.error("export_failed", e.message, null)
                }
            }
        }
    }
}
