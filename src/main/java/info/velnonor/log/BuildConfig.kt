package info.velnonor.log

/**
 * Build flags of the log library, as a plain release build has them.
 */
object BuildConfig {
    const val RELEASE = true
    const val DEBUG = false
    const val DEVELOPMENT = false
}
