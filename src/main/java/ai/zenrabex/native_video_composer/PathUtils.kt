package ai.zenrabex.native_video_composer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

internal object PathUtils {
    /**
     * Plain absolute paths and file uris count as local; anything else, such as content uris, goes
     * through the context resolver.
     */
    fun isLocal(path: String): Boolean = path.startsWith("/") || path.startsWith("file://")

    /**
     * Strips the file scheme, falling back to the raw string if the uri has no path.
     */
    fun localPath(path: String): String =
        if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

    /** Points retriever at a local file path or a (possibly content://) uri. */
    fun setSource(retriever: MediaMetadataRetriever, context: Context, path: String) {
        if (isLocal(path)) retriever.setDataSource(localPath(path))
        else retriever.setDataSource(context, Uri.parse(path))
    }
}
