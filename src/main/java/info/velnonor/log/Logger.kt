/*
 * Forwards log calls at six levels to Timber, with a tagged and an untagged form of each.
 * Throwable-only overloads hand the throwable straight to Timber, while the lambda overloads first
 * check `Timber.treeCount` and build the message only when it is above zero. Tagged variants call
 * `Timber.tag` right before logging, so the one-time tag lands on that same call; `Label` tags go
 * through `toString()`. `@JvmStatic` lets Java callers reach every method without going through
 * `INSTANCE`.
 */
package info.velnonor.log

import timber.log.Timber

public object Logger {

    // Sets a one-time tag that Timber applies to the next log call
    @JvmStatic
    public fun tag(tag: String): Logger {
        Timber.tag(tag)
        // Returning the object allows chaining such as `Logger.tag("Net").debug(e)`, which keeps
        // the pending tag next to the call meant to consume it; any other log call made first
        // would consume it instead.
        return this
    }

    @JvmStatic
    public fun verbose(t: Throwable?) {
        // Unlike the lambda overloads, this path does no `treeCount` check and leaves any
        // filtering to Timber.
        Timber.v(t)
    }

    @JvmStatic
    public fun verboseWithTag(tag: String, t: Throwable?) {
        // Setting the tag and logging in one expression leaves no gap in which another call could
        // consume the tag.
        Timber.tag(tag).v(t)
    }

    @JvmStatic
    public fun verboseWithTag(tag: Label, t: Throwable?) {
        // The tag text is whatever `Label.toString()` returns, so changing that method changes the
        // tag every caller sees.
        Timber.tag(tag.toString()).v(t)
    }

    @JvmStatic
    public fun debug(t: Throwable?) {
        Timber.d(t)
    }

    @JvmStatic
    public fun debugWithTag(tag: String, t: Throwable?) {
        Timber.tag(tag).d(t)
    }

    @JvmStatic
    public fun debugWithTag(tag: Label, t: Throwable?) {
        Timber.tag(tag.toString()).d(t)
    }

    @JvmStatic
    public fun info(t: Throwable?) {
        Timber.i(t)
    }

    @JvmStatic
    public fun infoWithTag(tag: String, t: Throwable?) {
        Timber.tag(tag).i(t)
    }

    @JvmStatic
    public fun infoWithTag(tag: Label, t: Throwable?) {
        Timber.tag(tag.toString()).i(t)
    }

    @JvmStatic
    public fun warn(t: Throwable?) {
        Timber.w(t)
    }

    @JvmStatic
    public fun warnWithTag(tag: String, t: Throwable?) {
        Timber.tag(tag).w(t)
    }

    @JvmStatic
    public fun warnWithTag(tag: Label, t: Throwable?) {
        Timber.tag(tag.toString()).w(t)
    }

    @JvmStatic
    public fun error(t: Throwable?) {
        Timber.e(t)
    }

    @JvmStatic
    public fun errorWithTag(tag: String, t: Throwable?) {
        Timber.tag(tag).e(t)
    }

    @JvmStatic
    public fun errorWithTag(tag: Label, t: Throwable?) {
        Timber.tag(tag.toString()).e(t)
    }

    @JvmStatic
    public fun wtf(t: Throwable?) {
        // The `wtf` level sits above error and is reached only through the two `wtf` methods and
        // their overloads.
        Timber.wtf(t)
    }

    @JvmStatic
    public fun wtfWithTag(tag: String, t: Throwable?) {
        Timber.tag(tag).wtf(t)
    }

    @JvmStatic
    public fun wtfWithTag(tag: Label, t: Throwable?) {
        Timber.tag(tag.toString()).wtf(t)
    }

    // The message lambda is only evaluated when at least one tree is planted
    @JvmStatic
    public fun verbose(t: Throwable? = null, message: () -> String) {
        // When `treeCount` is 0, `message()` never runs, so no string is built and the throwable
        // is not logged either.
        if (Timber.treeCount > 0) Timber.v(t, message())
    }

    @JvmStatic
    public fun verboseWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        // The tag is set only inside the guard, so with no trees planted no tag is left pending
        // for a later call.
        if (Timber.treeCount > 0) Timber.tag(tag).v(t, message())
    }

    @JvmStatic
    public fun verboseWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).v(t, message())
    }

    @JvmStatic
    public fun debug(t: Throwable? = null, message: () -> String) {
        // With `t` defaulting to null, Kotlin callers can write `Logger.debug { "x=$x" }`. No
        // `@JvmOverloads` is present, so Java callers must pass both arguments.
        if (Timber.treeCount > 0) Timber.d(t, message())
    }

    @JvmStatic
    public fun debugWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag).d(t, message())
    }

    @JvmStatic
    public fun debugWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        // The guard is checked before `toString()` as well, so converting the tag is also skipped
        // when nothing would be logged.
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).d(t, message())
    }

    @JvmStatic
    public fun info(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.i(t, message())
    }

    @JvmStatic
    public fun infoWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag).i(t, message())
    }

    @JvmStatic
    public fun infoWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).i(t, message())
    }

    @JvmStatic
    public fun warn(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.w(t, message())
    }

    @JvmStatic
    public fun warnWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag).w(t, message())
    }

    @JvmStatic
    public fun warnWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        // This is the same guard-then-tag order as the other `Label` overloads, with output at
        // warn level.
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).w(t, message())
    }

    @JvmStatic
    public fun error(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.e(t, message())
    }

    @JvmStatic
    public fun errorWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag).e(t, message())
    }

    @JvmStatic
    public fun errorWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).e(t, message())
    }

    @JvmStatic
    public fun wtf(t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.wtf(t, message())
    }

    @JvmStatic
    public fun wtfWithTag(tag: String, t: Throwable? = null, message: () -> String) {
        if (Timber.treeCount > 0) Timber.tag(tag).wtf(t, message())
    }

    @JvmStatic
    public fun wtfWithTag(tag: Label, t: Throwable? = null, message: () -> String) {
        // This is the final `Label` overload and follows the same guard as those above;
        // `toString()` and `message()` run only when a tree exists.
        if (Timber.treeCount > 0) Timber.tag(tag.toString()).wtf(t, message())
    }
}
