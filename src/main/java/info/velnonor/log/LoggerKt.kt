@file:JvmName("LoggerKt")

package info.velnonor.log

import timber.log.Timber

// Runs the block only when at least one tree is planted
public inline fun log(block: () -> Unit) {
    // Inlined, so no lambda object is made and a return in block exits the caller.
    if (Timber.treeCount > 0) block()
}
