/*
 * Wraps several proof-of-display entries in one list, which defaults to empty when omitted.
 */
package info.velnonor.eink.client.api.dto.proofofdisplay

data class ProofOfDisplayInsertBatchDto(
    val entries: List<ProofOfDisplayInsertDto> = emptyList()
)
