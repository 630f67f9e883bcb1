/*
 * Throws IllegalArgumentException through require when nothing exists at videoPath.
 */
package com.example.easy_video_editor.utils

import java.io.File

suspend fun checkInputVideoExists(videoPath: String) {
    require(File(videoPath).exists()) { "Input video file does not exist" }
}
