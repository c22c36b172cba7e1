/*
 * Holds one proof-of-display entry with device, content and asset identifiers, timestamp and
 * duration, impression, click and advertiser-charge counts, and advertiser, campaign and message
 * ids.
 */
package info.velnonor.eink.client.api.dto.proofofdisplay

/**
 * Every field is a nullable var defaulting to null.
 */
data class ProofOfDisplayInsertDto(
    var timestamp: Long? = null,
    var duration: Long? = null,
    var deviceId: String? = null,
    var contentId: String? = null,
    var assetId: String? = null,
    var assetName: String? = null,
    var assetType: AssetType? = null,
    var impressionStartCount: Int? = null,
    var impressionEndCount: Int? = null,
    var clickCount: Int? = null,
    var advertiserBalanceChargeCount: Int? = null,
    var advertiserId: String? = null,
    var campaignId: Long? = null,
    var messageId: Long? = null,
)
