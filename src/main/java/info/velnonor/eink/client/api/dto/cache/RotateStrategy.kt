/*
 * Cache rotation strategies; Gson maps these constants by their names.
 */
package info.velnonor.eink.client.api.dto.cache

public enum class RotateStrategy {

    LRU, LRC, BIG_FILE_FIRST, SMALL_FILE_FIRST, WIPE, RANDOM, NONE,
}
