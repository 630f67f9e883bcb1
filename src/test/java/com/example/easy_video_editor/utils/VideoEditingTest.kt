package com.example.easy_video_editor.utils

import ai.zenrabex.native_video_composer.await
import ai.zenrabex.native_video_composer.idleUntil
import ai.zenrabex.native_video_composer.registerVideo
import ai.zenrabex.native_video_composer.start
import ai.zenrabex.native_video_composer.testVideo
import android.util.Size
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoEditingTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The MP4 handler types of the file's tracks: "vide", "soun". */
    private fun handlers(path: String) =
        Regex("hdlr.{8}(vide|soun)", RegexOption.DOT_MATCHES_ALL)
            .findAll(String(File(path).readBytes(), Charsets.ISO_8859_1)).map { it.groupValues[1] }.toList()

    @Test
    fun removeAudioWritesAVideoOnlyCopyAndReportsProgress() {
        val progress = ArrayList<Any?>()
        ProgressManager.getInstance().onListen(null) { progress.add(it) }

        val output = await(start {
            checkInputVideoExists(testVideo)
            removeAudioWithTransformer(testVideo, context, createMutedOutputFile(context))
        }).getOrThrow()

        assertEquals(listOf("vide"), handlers(output))
        assertTrue(progress.isNotEmpty())
        val missing = await(start { checkInputVideoExists("/missing.mp4") }).exceptionOrNull()
        assertTrue(missing is IllegalArgumentException)
    }

    @Test
    fun mergeFitsEveryClipOnOneCanvas() {
        registerVideo(testVideo)
        registerVideo("/portrait.mp4", width = 640, height = 360, rotation = 270)
        val layout = await(start { mergeLayoutForPaths(listOf(testVideo, "/portrait.mp4")) }).getOrThrow()
        assertEquals(Size(360, 640), layout.canvas)

        val one = await(start {
            val paths = listOf(testVideo)
            mergeVideosWithTransformer(mergeLayoutForPaths(paths), paths, context, createMergedOutputFile(context))
        }).getOrThrow()
        assertEquals(listOf("vide", "soun"), handlers(one))

        // Two clips are decoded and re-encoded, which needs device codecs that Robolectric lacks.
        val two = await(start {
            val paths = listOf(testVideo, testVideo)
            mergeVideosWithTransformer(mergeLayoutForPaths(paths), paths, context, createMergedOutputFile(context))
        }).exceptionOrNull()
        assertTrue(two is VideoException)
    }

    @Test
    fun cancellingTheCallerDeletesThePartialOutput() {
        val outputFile = File(context.cacheDir, "partial.mp4")
        val export = start { removeAudioWithTransformer(testVideo, context, outputFile) }
        idleUntil { outputFile.exists() }
        export.cancel()
        assertFalse(outputFile.exists())
    }
}
