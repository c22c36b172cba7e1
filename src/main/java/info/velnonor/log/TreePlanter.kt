/*
 * Builds the trees that Logging.initialize plants. Each getter builds a new instance on every
 * read, and only the provider tree receives the shared LogObservable.
 */
package info.velnonor.log

import info.velnonor.log.tree.FileTree
import info.velnonor.log.tree.HyperLinkLogcatTree
import info.velnonor.log.tree.LogProviderTree
import info.velnonor.log.tree.LogcatTree

class TreePlanter internal constructor(private val logObservable: LogObservable) {

    val logcatTree: LogcatTree
        get() = LogcatTree()

    val fileTree: FileTree
        get() = FileTree()

    val logProviderTree: LogProviderTree
        get() = LogProviderTree(logObservable)

    fun getHyperLinkLogcatTree(showMethodName: Boolean = true): HyperLinkLogcatTree {
        return HyperLinkLogcatTree(showMethodName)
    }

}
