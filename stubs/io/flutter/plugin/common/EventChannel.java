// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

/** A named channel that streams events to Dart while Dart listens. */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Lacks Flutter's error and endOfStream methods.
     */
    public interface EventSink {
        void success(Object event);
    }
}
