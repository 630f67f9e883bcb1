/*
 * Wires the plugin into a Flutter engine. It registers a preview platform-view factory and a
 * global method channel whose calls go to the thumbnail and export helpers. An event channel
 * carries export progress from one shared EventSinkHolder.
 */
package ai.zenrabex.native_video_composer

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NativeVideoComposerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var globalChannel: MethodChannel
    /**
     * One holder lives as long as the plugin, so every export reports on the same progress stream.
     */
    private val exportProgress = EventSinkHolder()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives activities, so long-running exports keep a valid
        // context.
        context = binding.applicationContext
        binding.platformViewRegistry.registerViewFactory(
            "native_video_composer/preview",
            ComposerViewFactory(binding.binaryMessenger),
        )
        globalChannel = MethodChannel(binding.binaryMessenger, "native_video_composer/global")
        globalChannel.setMethodCallHandler(this)
        EventChannel(binding.binaryMessenger, "native_video_composer/export/progress")
            .setStreamHandler(exportProgress)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names answer notImplemented; export and cancelExport share
        // CompositionExporter's single running job.
        when (call.method) {
            "generateThumbnails" -> ThumbnailExtractor.extract(context, call, result)
            "export" -> CompositionExporter.export(context, call, exportProgress, result)
            "cancelExport" -> CompositionExporter.cancel(result)
            "readDuration" -> ThumbnailExtractor.readDuration(context, call, result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops routing method calls once the engine detaches.
        globalChannel.setMethodCallHandler(null)
    }
}
