package com.example.easy_video_editor.utils

import ai.zenrabex.native_video_composer.EventSinkHolder
import io.flutter.plugin.common.EventChannel

/**
 * Delivers export progress to the Dart side: the caller sets it as its EventChannel's
 * StreamHandler, and values reported while nobody listens are dropped.
 */
class ProgressManager private constructor(
    private val events: EventSinkHolder,
) : EventChannel.StreamHandler by events {
    fun reportProgress(progress: Double) = events.send(progress)

    companion object {
        private val shared by lazy { ProgressManager(EventSinkHolder()) }

        @JvmStatic
        fun getInstance(): ProgressManager = shared
    }
}
