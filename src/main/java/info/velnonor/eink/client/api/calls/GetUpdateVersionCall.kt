/*
 * Fetches the update version from the server and parses the response text with Version.from; a
 * missing body gives Failure.InvalidParameter and a parse exception gives Failure.UnknownError.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.createRequest
import info.velnonor.eink.client.utils.Version
import timber.log.Timber

class GetUpdateVersionCall(
    private val velnonorApi: VelnonorApi
) : SignageApiCall<Version> {
    override suspend fun executeSignageApiCall(): Either<Failure, Version> {
        return velnonorApi.getUpdateVersion().createRequest() carryOn { response ->
            response.body?.string()?.let {
                // Exceptions from Version.from are logged, only if a Timber tree is planted, then
                // folded into Left(UnknownError).
                runCatching { Either.Right(Version.from(it)) }.onFailure { cause ->
                    Timber.takeIf { it.treeCount > 0 }?.e(cause, "Error while getting update version!")
                }.fold(
                    { it },
                    { Either.Left(Failure.UnknownError) }
                )
            } ?: Either.Left(Failure.InvalidParameter)
        }
    }
}
