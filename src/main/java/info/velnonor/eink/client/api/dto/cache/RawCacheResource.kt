/*
 * Shared contract for the cache entry types: each exposes an absolute path.
 */
package info.velnonor.eink.client.api.dto.cache

interface RawCacheResource {
	val absolutePath: String
}
