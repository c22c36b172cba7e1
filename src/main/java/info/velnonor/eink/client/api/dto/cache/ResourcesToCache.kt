/*
 * Groups cache entries into three lists by caching policy, plus rotation rules, as one Gson-mapped
 * payload.
 */
package info.velnonor.eink.client.api.dto.cache

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and a field
 * missing from the JSON becomes an empty list rather than null.
 */
data class ResourcesToCache(
        @SerializedName("alwaysRecheckResources") val alwaysRecheckResources: List<AlwaysRecheckResource> = emptyList(),
        @SerializedName("cacheOnceResources") val cacheOnceResources: List<CacheOnceResource> = emptyList(),
        @SerializedName("reloadContentIfChangedResources") val reloadContentIfChangedResources: List<ReloadContentIfChangedResource> = emptyList(),
        @SerializedName("rotateRules") val rotateRules: List<RotateRules> = emptyList()
)
