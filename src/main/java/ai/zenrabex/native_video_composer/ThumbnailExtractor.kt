package ai.zenrabex.native_video_composer

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * On-device filmstrip thumbnails.
 *
 * Thumbnails are cached on disk keyed by source identity + timestamp + size + quality,
 * so a frame that was already rendered is returned without decoding. Frames that are
 * not cached go through [SequentialFrameExtractor]; whatever it does not deliver falls
 * back to per-frame [MediaMetadataRetriever] extraction.
 *
 * Main-thread-safe; everything heavy runs on a worker thread.
 */
object ThumbnailExtractor {

    fun extract(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val sourcePath = call.argument<String>("sourcePath")
        val timestamps = call.argument<List<Number>>("timestampsMs")
        if (sourcePath == null || timestamps == null) {
            result.error("bad_args", "sourcePath/timestampsMs required", null)
            return
        }
        // Defaults apply when the caller omits a size or quality; Number is accepted because the
        // channel may deliver either Int or Long.
        val width = call.argument<Number>("width")?.toInt() ?: 160
        val height = call.argument<Number>("height")?.toInt() ?: 90
        val quality = call.argument<Number>("quality")?.toInt() ?: 70

        thread {
            try {
                val cacheDir = File(context.cacheDir, "nvc_thumbs").apply { mkdirs() }
                // Duplicates are removed and order fixed once here, so each timestamp is looked up
                // and decoded at most once.
                val wanted = timestamps.map { it.toLong() }.distinct().sorted()
                val out = extractAll(context, sourcePath, wanted, cacheDir, width, height, quality)
                // MethodChannel results are answered on the main thread, so both success and error
                // are posted back to it.
                Handler(Looper.getMainLooper()).post { result.success(out) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    result.error("thumbnail_failed", e.message, null)
                }
            }
        }
    }

    /** Produce a thumbnail for every timestamp (reused, sliced, or extracted), sorted. */
    private fun extractAll(
        context: Context,
        sourcePath: String,
        wanted: List<Long>,
        cacheDir: File,
        width: Int,
        height: Int,
        quality: Int,
    ): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>(wanted.size)
        val pending = ArrayList<Long>()
        for (timestampMs in wanted) {
            val cached = cacheFile(cacheDir, sourcePath, timestampMs, width, height, quality)
            // A zero length covers both a missing file and an empty one, so either is rendered
            // again.
            if (cached.length() > 0) {
                out.add(mapOf("timestampMs" to timestampMs, "filePath" to cached.absolutePath))
            } else {
                pending.add(timestampMs)
            }
        }
        if (pending.isEmpty()) return out

        val served =
            SequentialFrameExtractor.extract(sourcePath, pending, width, height) { ts, bitmap ->
                val file = cacheFile(cacheDir, sourcePath, ts, width, height, quality)
                // The file is only added to the result when the JPEG and rename both succeeded; a
                // failed write leaves the timestamp out of the list rather than pointing at a
                // missing file.
                if (write(bitmap, file, quality)) {
                    out.add(mapOf("timestampMs" to ts, "filePath" to file.absolutePath))
                }
            }
        // Anything the sequential pass did not deliver goes through the per-frame fallback.
        val leftovers = pending.filter { it !in served }
        if (leftovers.isNotEmpty()) {
            out.addAll(extractSlice(context, sourcePath, leftovers, cacheDir, width, height, quality))
        }
        // An empty result is reported as an error only when nothing at all was produced; partial
        // results are returned as success.
        if (out.isEmpty()) {
            throw IllegalStateException("No frames could be extracted from $sourcePath")
        }
        // The sequential pass and the fallback add entries in different orders, so the combined
        // list is sorted by timestamp before returning.
        return out.sortedBy { it["timestampMs"] as Long }
    }

    /** Atomic JPEG write (temp + rename). Returns false and cleans up on failure. */
    private fun write(bitmap: Bitmap, file: File, quality: Int): Boolean {
        val tmp = File(file.absolutePath + ".part")
        return try {
            FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) } &&
                tmp.renameTo(file)
        } catch (e: Exception) {
            false
        } finally {
            // Runs after a successful rename too; the temp path no longer exists then, so this
            // only removes a partial file left by a failed compress or rename.
            tmp.delete()
        }
    }

    /**
     * Per-frame MediaMetadataRetriever fallback. One [MediaMetadataRetriever] is opened
     * per slice, not per frame, and a frame that fails to decode is skipped rather than
     * aborting the whole batch.
     */
    private fun extractSlice(
        context: Context,
        sourcePath: String,
        slice: List<Long>,
        cacheDir: File,
        width: Int,
        height: Int,
        quality: Int,
    ): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>(slice.size)
        val retriever = MediaMetadataRetriever()
        try {
            PathUtils.setSource(retriever, context, sourcePath)
            for (timestampMs in slice) {
                val bitmap =
                    try {
                        // The API takes microseconds while callers send milliseconds.
                        frameAt(retriever, timestampMs * 1_000, width, height) ?: continue
                    } catch (e: Exception) {
                        continue
                    }
                try {
                    val file = cacheFile(cacheDir, sourcePath, timestampMs, width, height, quality)
                    if (write(bitmap, file, quality)) {
                        out.add(
                            mapOf("timestampMs" to timestampMs, "filePath" to file.absolutePath),
                        )
                    }
                } catch (e: Exception) {
                    // Skip this frame but keep going with the rest.
                } finally {
                    bitmap.recycle()
                }
            }
        } catch (e: Exception) {
            // A retriever that cannot open the source yields no fallback frames.
        } finally {
            retriever.release()
        }
        return out
    }

    /**
     * Cache key: source identity (path + size + mtime) so an edited source never serves
     * stale thumbnails, plus timestamp/size/quality so different renders never collide.
     */
    private fun cacheFile(
        cacheDir: File,
        sourcePath: String,
        timestampMs: Long,
        width: Int,
        height: Int,
        quality: Int,
    ): File {
        val local = File(PathUtils.localPath(sourcePath))
        // hashCode is 32-bit, so two identities can share a key; size and mtime make an in-place
        // edit of the source produce a new key.
        val identity = "$sourcePath|${local.length()}|${local.lastModified()}"
        return File(
            cacheDir,
            "t_${identity.hashCode()}_${timestampMs}_${width}x${height}_q$quality.jpg",
        )
    }

    private fun frameAt(
        retriever: MediaMetadataRetriever,
        timeUs: Long,
        width: Int,
        height: Int,
    ): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return retriever.getScaledFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST,
                width,
                height,
            )
        }
        val frame =
            retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: return null
        if (frame.width <= width && frame.height <= height) return frame
        // Uses the smaller ratio so the frame fits inside width x height with its aspect ratio
        // kept; a 1920x1080 frame into 160x90 gives scale 0.0833 and a 160x90 bitmap.
        val scale = minOf(width / frame.width.toFloat(), height / frame.height.toFloat())
        val scaled =
            Bitmap.createScaledBitmap(
                frame,
                maxOf(1, (frame.width * scale).toInt()),
                maxOf(1, (frame.height * scale).toInt()),
                true,
            )
        // createScaledBitmap may hand back the same instance, which must not be recycled since it
        // is returned.
        if (scaled != frame) frame.recycle()
        return scaled
    }

    fun readDuration(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val sourcePath = call.argument<String>("sourcePath")
        if (sourcePath == null) {
            result.error("bad_args", "sourcePath required", null)
            return
        }
        thread {
            val handler = Handler(Looper.getMainLooper())
            val retriever = MediaMetadataRetriever()
            try {
                PathUtils.setSource(retriever, context, sourcePath)
                val ms =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toIntOrNull() ?: 0
                handler.post { result.success(ms) }
            } catch (e: Exception) {
                handler.post { result.error("read_failed", e.message, null) }
            } finally {
                retriever.release()
            }
        }
    }
}
