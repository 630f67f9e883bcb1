/*
 * Reads each path's display dimensions in order and passes them to MergeLayout.from.
 */
package com.example.easy_video_editor.utils

suspend fun mergeLayoutForPaths(videoPaths: List<String>): MergeLayout {
    val dims = videoPaths.map { VideoUtils.getVideoDisplayDimensions(it) }
    return MergeLayout.from(dims)
}
