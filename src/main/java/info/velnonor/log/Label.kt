/*
 * Log categories, each with a lowercase key and a visibility flag.
 */
package info.velnonor.log

enum class Label(
    val value: String,
    val visible: Boolean,
) {
    NONE("none", visible = false),
    CONTENT("content", visible = true),
    JAVASCRIPT("javascript", visible = true),
    SENSOR("sensor", visible = true),
    SYNC("sync", visible = true),
    CACHE("cache", visible = true),
    SCHEDULER("scheduler", visible = true),
    MEDIA_PLAYERS("media_players", visible = false),
    PERMISSIONS("permissions", visible = false);

    companion object {
        fun labelOrNull(value: String?): Label? {
            // Matches either the key or the constant name; null gives null, and so does "Sync",
            // which matches neither.
            return value?.run {
                values().find { it.value == this || it.name == this }
            }
        }
    }
}
