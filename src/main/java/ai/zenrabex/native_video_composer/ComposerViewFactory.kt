package ai.zenrabex.native_video_composer

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.VideoView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the preview views; each one answers on a channel of its own, named after its view id.
 */
class ComposerViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        PreviewView(context, messenger, viewId, (args as? Map<*, *>)?.get("sourcePath") as? String)
}

/** A VideoView showing the video at sourcePath, driven by play, pause and seekTo. */
private class PreviewView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    sourcePath: String?,
) : PlatformView, MethodChannel.MethodCallHandler {
    private val videoView = VideoView(context)
    private val channel = MethodChannel(messenger, "native_video_composer/preview/$viewId")

    init {
        if (sourcePath != null) {
            if (PathUtils.isLocal(sourcePath)) videoView.setVideoPath(PathUtils.localPath(sourcePath))
            else videoView.setVideoURI(Uri.parse(sourcePath))
        }
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View = videoView

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> videoView.start()
            "pause" -> videoView.pause()
            "seekTo" -> {
                val positionMs = call.argument<Number>("positionMs") ?: run {
                    result.error("bad_args", "positionMs required", null)
                    return
                }
                videoView.seekTo(positionMs.toInt())
            }
            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    override fun dispose() {
        videoView.stopPlayback()
        channel.setMethodCallHandler(null)
    }
}
