/*
 * Holds the datasource resources and rotate rules assigned to a device; both lists default to
 * empty.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.dto.cache.AlwaysRecheckResource
import info.velnonor.eink.client.api.dto.cache.RotateRules

data class AssignedDatasourceResources(
  @SerializedName("cachedResources") val resources: List<AlwaysRecheckResource> = emptyList(),
  @SerializedName("rotateRules") val rotateRules: List<RotateRules> = emptyList()
)
