/*
 * Maps the "autoStartApplication" flag from the nested advanced section of the configuration JSON
 * through Gson.
 */
package info.velnonor.eink.client.ui.install.config

import com.google.gson.annotations.SerializedName

data class Advanced(
    @SerializedName("autoStartApplication")
    val autoStartApplication: Boolean
)
