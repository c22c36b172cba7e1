/*
 * Maps the app configuration JSON through Gson; serverUrl is the only field without a default,
 * while advanced and installRuleKey default to null.
 */
package info.velnonor.eink.client.ui.install.config

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("advanced")
    val advanced: Advanced? = null,
    @SerializedName("installRuleKey")
    val installRuleKey: String? = null,
    @SerializedName("serverUrl")
    val serverUrl: String
)
