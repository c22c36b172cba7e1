/*
 * Holds four optional text fields: panel name, firmware, serial number and service version.
 */
package info.velnonor.eink.client.utils

data class PanelInfo(
    val panelName: String?,
    val firmware: String?,
    val serialNumber: String?,
    val serviceVersion: String?,
)
