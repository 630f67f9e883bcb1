// Stand-in for Flutter's Android embedding, which no registry here serves: only what this project calls.
package io.flutter.plugin.platform;

import android.view.View;

/** An Android view shown inside the Flutter widget tree. */
public interface PlatformView {
    View getView();

    void dispose();
}
