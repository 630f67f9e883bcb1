package com.example.easy_video_editor.utils

import android.util.Size

/** The canvas a merge renders every clip onto. */
class MergeLayout(val canvas: Size) {
    companion object {
        /** The smallest canvas that holds every clip: the widest width by the tallest height. */
        fun from(sizes: List<Size>): MergeLayout =
            MergeLayout(Size(sizes.maxOf { it.width }, sizes.maxOf { it.height }))
    }
}
