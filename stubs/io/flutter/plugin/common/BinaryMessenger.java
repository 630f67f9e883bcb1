// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

/**
 * The engine's side of the channels. Here a channel hands its handler (a
 * MethodChannel.MethodCallHandler or an EventChannel.StreamHandler, or null to unhook) to the
 * messenger under the channel's name; the host delivers calls and listens through it.
 */
public interface BinaryMessenger {
    /**
     * Takes any handler object; Flutter's takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, Object handler);
}
