package ai.zenrabex.native_video_composer

import android.graphics.Bitmap
import android.os.Looper
import android.widget.VideoView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeVideoComposerPluginTest {
    private val global = "native_video_composer/global"
    private val host = FlutterHost()

    @Before
    fun attach() {
        host.attach(NativeVideoComposerPlugin())
        registerVideo(testVideo)
    }

    private fun clip(path: String = testVideo, endMs: Int = 2000) =
        mapOf("sourcePath" to path, "trimStartMs" to 0, "trimEndMs" to endMs)

    private fun output() = File(host.context.cacheDir, "out.mp4").path

    @Test
    fun readDurationAnswersMilliseconds() {
        assertEquals(2000, host.call(global, "readDuration", mapOf("sourcePath" to testVideo)).value)
        assertEquals("bad_args", host.call(global, "readDuration", emptyMap<String, Any>()).errorCode)
    }

    @Test
    fun generateThumbnailsWritesSortedJpegsAndServesThemFromCache() {
        val source = DataSource.toDataSource(testVideo)
        for (timeUs in listOf(0L, 1_000_000L)) {
            ShadowMediaMetadataRetriever.addScaledFrame(
                source, timeUs, 80, 60, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888),
            )
        }
        val args = mapOf("sourcePath" to testVideo, "timestampsMs" to listOf(1000, 0, 1000),
            "width" to 80, "height" to 60, "quality" to 70)

        val first = host.call(global, "generateThumbnails", args).value as List<*>
        assertEquals(listOf(0L, 1000L), first.map { (it as Map<*, *>)["timestampMs"] })
        for (entry in first) {
            val file = File((entry as Map<*, *>)["filePath"] as String)
            assertEquals(File(host.context.cacheDir, "nvc_thumbs"), file.parentFile)
            assertTrue(file.length() > 0)
        }
        // With no frames left to extract, only the cache can answer.
        ShadowMediaMetadataRetriever.reset()
        assertEquals(first, host.call(global, "generateThumbnails", args).value)

        val none = host.call(global, "generateThumbnails", args + ("quality" to 50))
        assertEquals("thumbnail_failed", none.errorCode)
    }

    @Test
    fun exportWritesTheVideoAndReportsProgress() {
        val progress = host.listen("native_video_composer/export/progress")
        val out = output()
        val reply = host.call(global, "export", mapOf("outputPath" to out, "clips" to listOf(clip()), "preset" to "720p"))

        assertEquals(out, reply.value)
        assertTrue(File(out).length() > 0)
        assertEquals(1.0, progress.last())
    }

    @Test
    fun exportFailsOnBadArgumentsAndUnreadableSources() {
        assertEquals("bad_args", host.call(global, "export", mapOf("clips" to listOf(clip()))).errorCode)
        val unreadable = mapOf("outputPath" to output(), "clips" to listOf(clip("/missing.mp4")))
        assertEquals("export_failed", host.call(global, "export", unreadable).errorCode)
        // Two clips must be re-encoded, which needs device codecs that Robolectric lacks.
        val twoClips = mapOf("outputPath" to output(), "clips" to listOf(clip(), clip(endMs = 1000)))
        assertEquals("export_failed", host.call(global, "export", twoClips).errorCode)
    }

    @Test
    fun cancelExportFailsTheRunningExportAndDropsItsFile() {
        assertTrue(host.call(global, "cancelExport").run { answered && errorCode == null && value == null })

        val out = output()
        val export = host.send(global, "export", mapOf("outputPath" to out, "clips" to listOf(clip())))
        idleUntil { File(out).exists() }
        val cancel = host.call(global, "cancelExport")

        assertTrue(cancel.errorCode == null && cancel.value == null)
        assertEquals("export_cancelled", export.errorCode)
        assertFalse(File(out).exists())
    }

    @Test
    fun exportStartedWhileAnotherRunsCancelsTheFirst() {
        val queue = Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue)
        val queued = queue.internalGetSize()
        val first = File(host.context.cacheDir, "first.mp4").path
        val firstExport = host.send(global, "export", mapOf("outputPath" to first, "clips" to listOf(clip())))
        // Both exports reach the main looper before the first one can start, let alone finish.
        while (queue.internalGetSize() < queued + 1) Thread.sleep(2)
        val secondExport = host.send(global, "export", mapOf("outputPath" to output(), "clips" to listOf(clip())))
        while (queue.internalGetSize() < queued + 2) Thread.sleep(2)
        idleUntil(10_000) { firstExport.answered && secondExport.answered }

        assertEquals("export_cancelled", firstExport.errorCode)
        assertFalse(File(first).exists())
        assertEquals(output(), secondExport.value)
    }

    @Test
    fun previewPlaysPausesAndSeeksTheVideo() {
        val view = host.viewFactories.getValue("native_video_composer/preview")
            .create(host.context, 7, mapOf("sourcePath" to testVideo)).view as VideoView
        val video = shadowOf(view)
        val channel = "native_video_composer/preview/7"
        assertEquals(testVideo, video.videoPath)

        host.call(channel, "play")
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        host.call(channel, "pause")
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        host.call(channel, "seekTo", mapOf("positionMs" to 500))
        assertEquals(500, view.currentPosition)
        assertTrue(host.call(channel, "rewind").notImplemented)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(host.call(global, "transcode").notImplemented)
    }

    @Test
    fun canvasHoldsEveryClipWithinThePresetCap() {
        registerVideo("/wide.mp4", width = 1920, height = 1080)
        registerVideo("/portrait.mp4", width = 1920, height = 1080, rotation = 90)
        val both = listOf("/wide.mp4", "/portrait.mp4")

        assertEquals(CanvasResolver.Size(1920, 1920), CanvasResolver.resolve(host.context, both, CanvasResolver.maxLongEdge(null)))
        assertEquals(CanvasResolver.Size(1280, 1280), CanvasResolver.resolve(host.context, both, CanvasResolver.maxLongEdge("720p")))
        assertEquals(CanvasResolver.Size(854, 480), CanvasResolver.resolve(host.context, listOf("/wide.mp4"), CanvasResolver.maxLongEdge("480p")))
        assertEquals(Int.MAX_VALUE, CanvasResolver.maxLongEdge("8k"))
    }
}
