package ai.zenrabex.native_video_composer

import android.graphics.Bitmap
import android.widget.VideoView
import com.example.easy_video_editor.utils.ProgressManager
import com.example.easy_video_editor.utils.checkInputVideoExists
import com.example.easy_video_editor.utils.createMergedOutputFile
import com.example.easy_video_editor.utils.createMutedOutputFile
import com.example.easy_video_editor.utils.mergeLayoutForPaths
import com.example.easy_video_editor.utils.mergeVideosWithTransformer
import com.example.easy_video_editor.utils.removeAudioWithTransformer
import com.galdelia.android.utils.AppSetIdProvider
import com.galdelia.android.utils.CloudXAd
import com.galdelia.android.utils.adnetwork.CloudXHelper
import java.io.File
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

/**
 * The example: plays the host's part for each of the three parts on the test video, with
 * Robolectric as the Android host, and prints what comes back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val host = FlutterHost()
    private val context = host.context

    @Test
    fun run() {
        // Robolectric's retriever reads no file: it is told the video's size, duration and frames.
        registerVideo(testVideo)
        for (timeUs in listOf(0L, 1_000_000L)) {
            ShadowMediaMetadataRetriever.addScaledFrame(
                DataSource.toDataSource(testVideo), timeUs, 80, 60, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888),
            )
        }
        composeVideos()
        editVideos()
        adHelpers()
    }

    private fun composeVideos() {
        println("== Video composer plugin")
        host.attach(NativeVideoComposerPlugin())
        val global = "native_video_composer/global"
        println("readDuration: " + host.call(global, "readDuration", mapOf("sourcePath" to testVideo)))
        val thumbnails = mapOf("sourcePath" to testVideo, "timestampsMs" to listOf(0, 1000), "width" to 80, "height" to 60)
        println("generateThumbnails: " + host.call(global, "generateThumbnails", thumbnails))
        val progress = host.listen("native_video_composer/export/progress")
        val clip = mapOf("sourcePath" to testVideo, "trimStartMs" to 0, "trimEndMs" to 2000)
        val export = mapOf("outputPath" to File(context.cacheDir, "composed.mp4").path, "clips" to listOf(clip))
        println("export: " + host.call(global, "export", export) + ", progress $progress")
        val preview = host.viewFactories.getValue("native_video_composer/preview")
            .create(context, 1, mapOf("sourcePath" to testVideo)).view as VideoView
        host.call("native_video_composer/preview/1", "play")
        println("preview: ${shadowOf(preview).videoPath}, playing ${shadowOf(preview).currentVideoState == ShadowVideoView.START}")
    }

    private fun editVideos() {
        println("== Merge and remove-audio helpers")
        val progress = ArrayList<Any?>()
        ProgressManager.getInstance().onListen(null) { progress.add(it) }
        val muted = await(start {
            checkInputVideoExists(testVideo)
            removeAudioWithTransformer(testVideo, context, createMutedOutputFile(context))
        })
        println("remove audio: ${muted.getOrThrow()}, progress $progress")
        progress.clear()
        val merged = await(start {
            val paths = listOf(testVideo)
            mergeVideosWithTransformer(mergeLayoutForPaths(paths), paths, context, createMergedOutputFile(context))
        })
        println("merge: ${merged.getOrThrow()}, progress $progress")
    }

    private fun adHelpers() {
        println("== Ad helpers")
        addPlayServicesVersion(context)
        var provider: AppSetIdProvider? = null
        val builder = thread { provider = AppSetIdProvider(context) }
        idleUntil { !builder.isAlive }
        println("AppSet ID: ${provider?.appSetId}, scope ${provider?.appSetIdScope}")
        val ad = CloudXAd("unit-1", "CloudX Exchange", 0.0125, "BANNER", "home", "slot-9")
        println("CloudX JSON: ${CloudXHelper.convertToJsonObject(ad)}")
    }
}
