/*
 * One captured log line, optionally categorised by a Label.
 */
package info.velnonor.log

data class LogRecord(
    val date: String,
    val tag: String?,
    val priority: Int,
    val message: String?,
    val label: Label = Label.NONE,
) {
    fun getMethodName(): String? {
        // Only development or debug builds yield a name: tag "(Main.kt:42)  run()" gives "run()",
        // a tag without a method gives "", and a non-matching tag gives null.
        if ((BuildConfig.DEVELOPMENT || BuildConfig.DEBUG)) {
            val debugTagWithMethodName =
                tag?.takeIf { debugFormatRegex.containsMatchIn(it) }
            return debugTagWithMethodName?.substringAfter(")")?.trim()
        }
        return null
    }

    companion object {
        private val debugFormatRegex by lazy {
            "\\([a-z A-Z]+\\.[a-z A-Z]+:\\d+\\)".toRegex()
        }
    }
}
