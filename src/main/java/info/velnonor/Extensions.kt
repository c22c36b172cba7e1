/*
 * Extracts every file entry of this zip archive into a target folder and reports whether any bytes
 * were written. Entries are processed lazily one at a time: each is mapped to an output file,
 * dropped if its resolved path escapes the folder, and given its parent folders. Directory entries
 * are then skipped and file contents are copied.
 */
package info.velnonor

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

fun File.unzip(unzipLocationRoot: File? = null): Boolean {

    // Without an explicit root, the archive extracts beside itself into a folder named after it,
    // e.g. /data/pack.zip goes to /data/pack.
    val rootFolder =
        unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }
    // The trailing separator keeps a sibling such as /data/pack2 from passing the prefix check
    // against /data/pack.
    val rootPath = rootFolder.canonicalPath + File.separator
    var copiedBytes = 0L
    ZipFile(this).use { zip ->
        zip
            .entries()
            .iterator()
            .asSequence()
            .map {
                ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
            }
            // Skip entries that would end up outside the target folder
            .filter {
                it.output.canonicalPath.startsWith(rootPath)
            }
            .map {
                it.output.parentFile?.run {
                    if (!exists()) mkdirs()
                }
                it
            }
            .filter {
                !it.entry.isDirectory
            }
            .forEach { (entry, output) ->
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(output).use { stream ->
                        copiedBytes += input.copyTo(stream)
                    }
                }
            }
    }
    Log.d("ASD", "COP: $copiedBytes")
    // Returns false when nothing was copied, e.g. an empty archive or one holding only empty
    // files.
    return copiedBytes > 0
}
