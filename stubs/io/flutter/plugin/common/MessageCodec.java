// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

/** Encodes the messages of a channel; here only named, never called. */
public interface MessageCodec<T> {}
