/*
 * Gson-mapped response body holding one status string, read from JSON field status.
 */
package info.velnonor.eink.client.api.dto

import com.google.gson.annotations.SerializedName
import info.velnonor.eink.client.api.ResponseBody

data class HelloServerResponse(
        @SerializedName("status") val status: String
) : ResponseBody
