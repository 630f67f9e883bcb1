package com.example.easy_video_editor.utils

/** A video operation that failed; the underlying error, if any, is kept as the cause. */
class VideoException(message: String, cause: Throwable? = null) : Exception(message, cause)
