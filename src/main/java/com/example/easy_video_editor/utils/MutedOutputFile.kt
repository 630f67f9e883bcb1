/*
 * Builds a cache-dir path from the current millisecond time and deletes any existing file there;
 * the new file itself is not created.
 */
package com.example.easy_video_editor.utils

import android.content.Context
import java.io.File

/** Temp output path for [removeAudioWithTransformer]. */
suspend fun createMutedOutputFile(context: Context): File {
    val timestamp = System.currentTimeMillis()
    val outputFile = File(context.cacheDir, "muted_video_$timestamp.mp4")
    if (outputFile.exists()) outputFile.delete()
    return outputFile
}
