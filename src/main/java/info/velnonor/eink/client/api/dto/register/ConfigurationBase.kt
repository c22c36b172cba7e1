/*
 * Wraps a list of raw Gson JSON objects, leaving each configuration entry unparsed.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.JsonObject

data class ConfigurationBase(val configuration: List<JsonObject>)
