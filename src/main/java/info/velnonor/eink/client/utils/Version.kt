/*
 * Models a three-part numeric version with optional dash-separated suffixes, parsed by from and
 * printed back by toString. Ordering looks only at the numbers, while equality also requires
 * isValidCompare, so suffixes decide whether two versions can be equal at all. empty marks an
 * unparsed value, and neverUpdate ranks above any version whose parts are all below 1000.
 */
package info.velnonor.eink.client.utils

data class Version(
    val mainVersion: Int,
    val subVersion: Int,
    val buildVersion: Int,
    val suffixes: List<String>?,
) : Comparable<Version> {

    private fun isDebug() = suffixes?.contains("debug") ?: false
    private fun isDevelopment() = suffixes?.contains("development") ?: false
    private fun isRelease() = !isDebug() && !isDevelopment()

    /**
     * False whenever this version has a development suffix; otherwise true when both sides agree
     * on debug or on release, so "1.2.3-debug" never equals "1.2.3".
     */
    fun isValidCompare(other: Version): Boolean =
        !isDevelopment() && ((isDebug() == other.isDebug()) || (isRelease() == other.isRelease()))

    override fun equals(other: Any?): Boolean =
        if (other is Version && isValidCompare(other)) {
            compareTo(other) == 0
        } else {
            false
        }

    // Suffixes are left out, as in equals, so equal versions share a hash code.
    override fun hashCode(): Int = java.util.Objects.hash(mainVersion, subVersion, buildVersion)

    /**
     * Compares main, then sub, then build: 1.10.0 ranks above 1.9.5 because 10 > 9 decides before
     * build is reached.
     */
    override fun compareTo(other: Version): Int {
        if (
            mainVersion > other.mainVersion ||
            ((mainVersion == other.mainVersion) && (subVersion > other.subVersion)) ||
            (mainVersion == other.mainVersion) && (subVersion == other.subVersion) && (buildVersion > other.buildVersion)
        ) {
            return 1
        } else if (
            mainVersion < other.mainVersion ||
            (mainVersion == other.mainVersion) && (subVersion < other.subVersion) ||
            (mainVersion == other.mainVersion) && (subVersion == other.subVersion) && (buildVersion < other.buildVersion)
        ) {
            return -1
        }
        return 0
    }

    override fun toString(): String {
        // Suffixes ["debug", "x"] print as "1.2.3-debug-x"; null suffixes add nothing.
        return "$mainVersion.$subVersion.$buildVersion${suffixes?.let { "-${it.joinToString("-")}" } ?: String.empty}"
    }

    fun isInvalid() = mainVersion == -1

    companion object {
        val empty = Version(-1, -1, -1, null)
        val neverUpdate = Version(1000, 1000, 1000, null)

        fun from(versionString: String): Version {
            try {
                // "2.0.1-debug" splits into the numbers "2.0.1" and the suffixes ["debug"]; a
                // number part that doesn't have exactly three pieces, like "4.1", raises
                // VersionParseException.
                val splitString = versionString.split("-")
                if (splitString.isEmpty()) {
                    throw VersionParseException("Cannot parse version: $versionString")
                }
                val suffixes =
                    if (splitString.size >= 2) splitString.subList(1, splitString.size) else null
                val versionSplit = splitString[0].split(".")
                if (versionSplit.size != 3) {
                    throw VersionParseException("Cannot parse version: $versionString")
                }
                return Version(
                    versionSplit[0].toInt(),
                    versionSplit[1].toInt(),
                    versionSplit[2].toInt(),
                    suffixes
                )
            } catch (_: IndexOutOfBoundsException) {
                throw VersionParseException("Cannot parse version: $versionString")
            }
        }
    }
}
