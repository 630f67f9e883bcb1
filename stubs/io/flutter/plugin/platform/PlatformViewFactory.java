// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

/** Makes a platform view for each widget of its registered type. */
public abstract class PlatformViewFactory {
    /** The codec decodes the creation parameters; here they arrive decoded already. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
