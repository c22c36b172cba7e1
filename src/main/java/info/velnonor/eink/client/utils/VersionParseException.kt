/*
 * Thrown by Version.from when the string lacks exactly three dot-separated parts.
 */
package info.velnonor.eink.client.utils

class VersionParseException(message: String) : IllegalStateException(message)
