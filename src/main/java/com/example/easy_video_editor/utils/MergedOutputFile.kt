/*
 * Returns a cache-dir path stamped with the current time in milliseconds, removing any file
 * already there.
 */
package com.example.easy_video_editor.utils

import android.content.Context
import java.io.File

suspend fun createMergedOutputFile(context: Context): File {
    val timestamp = System.currentTimeMillis()
    val outputFile = File(context.cacheDir, "merged_video_$timestamp.mp4")
    
    if (outputFile.exists()) {
        outputFile.delete()
    }

    return outputFile
}
