/*
 * Two resource kinds; the cache entries here store their type as a plain string.
 */
package info.velnonor.eink.client.api.dto.cache

enum class ResourceType {
	SCREENSHOT,
	REGULAR_FILE
}
