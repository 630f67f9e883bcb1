package ai.zenrabex.native_video_composer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Plays the Flutter engine's part: attaches plugins, delivers calls and listens to events. */
class FlutterHost : BinaryMessenger, PlatformViewRegistry {
    val context: Context = RuntimeEnvironment.getApplication()
    val handlers = HashMap<String, Any?>()
    val viewFactories = HashMap<String, PlatformViewFactory>()

    fun attach(plugin: FlutterPlugin) =
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, this, this))

    override fun setMessageHandler(channel: String, handler: Any?) {
        handlers[channel] = handler
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        viewFactories[viewTypeId] = factory
        return true
    }

    /** Delivers a call without waiting for its answer. */
    fun send(channel: String, method: String, args: Any? = null): Reply =
        Reply().also { (handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it) }

    /** Delivers a call and runs the main looper until it is answered. */
    fun call(channel: String, method: String, args: Any? = null): Reply =
        send(channel, method, args).also { reply -> idleUntil { reply.answered } }

    /** Starts listening on an event channel; the events arrive in the returned list. */
    fun listen(channel: String): List<Any?> {
        val events = ArrayList<Any?>()
        (handlers[channel] as EventChannel.StreamHandler).onListen(null) { events.add(it) }
        return events
    }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }

        override fun toString() = if (errorCode != null) "error $errorCode" else "success $value"
    }
}

/** The committed test video: 2 s, 160x120, H.264 and AAC. */
val testVideo: String = File(FlutterHost::class.java.getResource("/clip.mp4")!!.toURI()).path

/** Runs the main looper, its clock advancing, until done() holds; fails after timeoutMs. */
fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Robolectric's retriever reads no file: registers what it returns for the video at path. */
fun registerVideo(path: String, width: Int = 160, height: Int = 120, rotation: Int = 0) {
    val source = DataSource.toDataSource(path)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
}

/** Starts a caller's suspend chain on this thread; it resumes wherever Media3 calls back. */
fun <T> start(chain: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.Unconfined).async { chain() }

/** Runs the main looper until the chain ends, and gives its outcome. */
fun <T> await(deferred: Deferred<T>): Result<T> {
    idleUntil { deferred.isCompleted }
    return runCatching { deferred.getCompleted() }
}

/** Adds the meta-data that play-services-basement's manifest gives a real app. */
fun addPlayServicesVersion(context: Context) {
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        .applicationInfo!!.metaData = Bundle().apply { putInt("com.google.android.gms.version", 12451000) }
}
