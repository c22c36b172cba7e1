/*
 * Lists the five kinds of asset a proof-of-display entry can reference.
 */
package info.velnonor.eink.client.api.dto.proofofdisplay

enum class AssetType { PAGE, MEDIA_FILE, CUSTOM_ASSET, WIDGET, EMBEDDED_PAGE }
