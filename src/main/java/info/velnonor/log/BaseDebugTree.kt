/*
 * Timber debug tree that tags each line with its caller's position, e.g. "(Main.kt:42) ", adding "
 * run()" after it when showMethodName is set.
 */
package info.velnonor.log

import timber.log.Timber

open class BaseDebugTree(private val showMethodName: Boolean) : Timber.DebugTree() {

    override fun createStackElementTag(element: StackTraceElement): String? {
        // Release builds ignore showMethodName.
        return if (BuildConfig.RELEASE) {
            "(" + element.fileName + ":" + element.lineNumber + ") "
        } else StringBuilder()
            .append("(")
            .append(element.fileName).append(':')
            .append(element.lineNumber)
            .append(") ")
            .append(if (showMethodName) " " + element.methodName + "()" else "")
            .toString()
    }
}
