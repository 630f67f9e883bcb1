/*
 * Holds the sink of a Flutter event stream; send posts each value to the main looper, where it is
 * dropped while no listener is attached.
 */
package ai.zenrabex.native_video_composer

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class EventSinkHolder : EventChannel.StreamHandler {
    @Volatile
    private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun send(value: Any) {
        mainHandler.post { sink?.success(value) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
