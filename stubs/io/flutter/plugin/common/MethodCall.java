// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method call from Dart: its name and its arguments, a map or nothing. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there are no map arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null; Flutter throws ClassCastException.
        if (!(arguments instanceof Map)) return null;
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
