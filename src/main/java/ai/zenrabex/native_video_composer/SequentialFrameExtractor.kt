/*
 * Decodes the first video track of a file in a single forward pass and hands scaled, rotated
 * bitmaps to a callback at requested millisecond stamps. `extract` feeds compressed samples from
 * `MediaExtractor` into a `MediaCodec` decoder and matches each decoded frame's presentation time
 * against a queue of pending stamps. `toBitmap` converts each matched YUV image into an ARGB
 * bitmap. Only one bitmap is kept alive at a time, and it is recycled once a newer frame converts
 * or the pass ends.
 */
package ai.zenrabex.native_video_composer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import kotlin.math.max

/**
 * Reads frames from [path] in one forward pass, calling [onFrame] for each
 * stamp as the decoder reaches it (first decoded frame at-or-after the
 * stamp). Stamps still pending at end of stream get the last decoded frame.
 *
 * Returns the set of stamps actually delivered to [onFrame].
 */
object SequentialFrameExtractor {
    /**
     * Wait for a codec buffer, in microseconds (10 ms), so the loop keeps alternating between
     * input and output instead of blocking on one side.
     */
    private const val DEQUEUE_TIMEOUT_US = 10_000L

    /**
     * @param stampsMs ascending ms stamps.
     * @param onFrame receives each stamp with its decoded frame; frames that fail to convert are skipped.
     */
    fun extract(
        path: String,
        stampsMs: List<Long>,
        boxWidth: Int,
        boxHeight: Int,
        onFrame: (stampMs: Long, frame: Bitmap) -> Unit,
    ): Set<Long> {
        // With no stamps there is nothing to match, so no file is opened.
        if (stampsMs.isEmpty()) return emptySet()
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var held: Bitmap? = null
        val decodedStamps = LinkedHashSet<Long>()
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(PathUtils.localPath(path))
            var videoTrack = -1
            for (i in 0 until extractor.trackCount) {
                val m = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (m?.startsWith("video/") == true) {
                    videoTrack = i
                    break
                }
            }
            if (videoTrack == -1) return emptySet()
            extractor.selectTrack(videoTrack)
            val format = extractor.getTrackFormat(videoTrack)

            val mime = format.getString(MediaFormat.KEY_MIME) ?: return emptySet()
            val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION))
                format.getInteger(MediaFormat.KEY_ROTATION) else 0
            // Converts the first stamp to microseconds and starts at the preceding sync frame, so
            // decoding begins from a keyframe that can be decoded on its own.
            extractor.seekTo(stampsMs.first() * 1_000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            // Asks for flexible YUV 4:2:0 output, which is the three-plane layout `toBitmap` reads
            // through `getOutputImage`.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            // Pending stamps are consumed from the front, which relies on them being ascending.
            val remaining = ArrayDeque(stampsMs)
            val info = MediaCodec.BufferInfo()
            var eos = false
            loop@ while (remaining.isNotEmpty()) {
                if (!eos) {
                    val index = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (index >= 0) {
                        val buffer = decoder.getInputBuffer(index)
                        // A missing buffer or a negative sample size both count as end of input.
                        val size = buffer?.let { extractor.readSampleData(it, 0) } ?: -1
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eos = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                if (outIndex >= 0) {
                    val frameMs = info.presentationTimeUs / 1_000
                    var emitted: Bitmap? = null
                    // Example with stamps [0, 40, 100] and frames at 0, 33, 66 and 100 ms: frame 0
                    // serves stamp 0, frame 33 is skipped because 40 > 33, frame 66 serves 40, and
                    // frame 100 serves 100.
                    if (info.size > 0 &&
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
                        remaining.isNotEmpty() && remaining.first() <= frameMs) {
                        val image = decoder.getOutputImage(outIndex)
                        val bitmap = if (image != null) {
                            try {
                                toBitmap(image, boxWidth, boxHeight, rotation)
                            } finally {
                                image.close()
                            }
                        } else null
                        if (bitmap != null) {
                            // The previous bitmap is recycled only once a replacement exists, so
                            // `onFrame` must copy a frame it needs after its call returns.
                            if (held != null) held.recycle()
                            emitted = bitmap
                        }
                    }
                    if (emitted != null) {
                        held = emitted
                        // One frame can satisfy several stamps that fall at or before its time.
                        while (remaining.isNotEmpty() && remaining.first() <= frameMs) {
                            val stamp = remaining.removeFirst()
                            onFrame(stamp, emitted)
                            decodedStamps += stamp
                        }
                    }
                    // Every dequeued output buffer is returned to the codec, whether or not it was
                    // used, so the decoder does not run out of output buffers.
                    decoder.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // Stamps past the last frame reuse the held frame. If no frame ever
                        // converted, they stay undelivered and are absent from the result.
                        while (remaining.isNotEmpty() && held != null) {
                            val stamp = remaining.removeFirst()
                            onFrame(stamp, held)
                            decodedStamps += stamp
                        }
                        break@loop
                    }
                }
            }
            held?.recycle()
            // Clearing `held` stops the `finally` block from recycling it a second time.
            held = null
            return decodedStamps
        } catch (e: Exception) {
            // On failure, the stamps delivered so far are still reported.
            return decodedStamps
        } finally {
            if (held != null) held.recycle()
            try {
                // `stop` can throw when the codec never reached the running state, and swallowing
                // it lets `release` still run.
                decoder?.stop()
            } catch (e: Exception) {}
            decoder?.release()
            extractor?.release()
        }
    }

    /** YUV_420_888 -> ARGB Bitmap, nearest-sample downscale to fit the box, then rotated. */
    private fun toBitmap(image: Image, boxW: Int, boxH: Int, rotation: Int): Bitmap? {
        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()
        if (width <= 0 || height <= 0) return null

        // Sizes are fitted in displayed orientation. Example: a 1920x1080 crop at 90 degrees in a
        // 540x960 box gives scale min(540/1080, 960/1920, 1) = 0.5, never above 1.
        val rotatedWidth = if (rotation == 90 || rotation == 270) height else width
        val rotatedHeight = if (rotation == 90 || rotation == 270) width else height
        val scale = minOf(boxW.toFloat() / rotatedWidth,
            boxH.toFloat() / rotatedHeight, 1f)
        // Output size stays in stored orientation (960x540 in that example) because rotation is
        // applied afterwards, and each side is at least 1 pixel.
        val dstWidth = max(1, (width * scale).toInt())
        val dstHeight = max(1, (height * scale).toInt())

        val planes = image.planes
        if (planes.size < 3) return null
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val yRowStride = planes[0].rowStride
        val yPixelStride = planes[0].pixelStride
        val uRowStride = planes[1].rowStride
        val uPixelStride = planes[1].pixelStride
        val vRowStride = planes[2].rowStride
        val vPixelStride = planes[2].pixelStride

        val pixels = IntArray(dstWidth * dstHeight)
        for (y in 0 until dstHeight) {
            // Integer division picks the nearest-lower source row. Chroma planes are half
            // resolution in both axes, hence the shifts.
            val sourceY = crop.top + y * height / dstHeight
            val chromaY = sourceY shr 1
            for (x in 0 until dstWidth) {
                val sourceX = crop.left + x * width / dstWidth
                val chromaX = sourceX shr 1
                // Row and pixel strides are applied per plane, so padded rows and interleaved
                // chroma are both read correctly.
                val yp = yBuffer.get(sourceY * yRowStride + sourceX * yPixelStride).toInt() and 0xFF
                val up = (uBuffer.get(chromaY * uRowStride + chromaX * uPixelStride).toInt() and 0xFF) - 128
                val vp = (vBuffer.get(chromaY * vRowStride + chromaX * vPixelStride).toInt() and 0xFF) - 128
                // Fixed-point YUV-to-RGB conversion: the coefficients are scaled so that `shr 10`
                // divides by 1024, and results are clamped to 0..255.
                val c = (yp - 16) * 1192
                val r = ((c + 1634 * vp) shr 10).coerceIn(0, 255)
                val g = ((c - 833 * vp - 400 * up) shr 10).coerceIn(0, 255)
                val b = ((c + 2066 * up) shr 10).coerceIn(0, 255)
                // Alpha is always opaque.
                pixels[y * dstWidth + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
        if (rotation == 0) return bitmap
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, dstWidth, dstHeight,
            Matrix().apply { postRotate(rotation.toFloat()) }, true)
        // `createBitmap` may return its source unchanged, so the source is recycled only when a
        // new bitmap was made.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }
}
