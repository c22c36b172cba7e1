package info.velnonor.eink.client.api.dto.register

/**
 * Information about update procedure.
 *
 * @param cron Schedule for Cron job.
 * @param versionLimit Version limit for the update.
 */
data class UpdateRule(
    val cron: String?,
    val versionLimit: String?
)
