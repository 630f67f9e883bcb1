// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

/** The codec that platform views' creation parameters come through. */
public class StandardMessageCodec implements MessageCodec<Object> {
    /**
     * Cannot encode or decode, unlike Flutter's.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
