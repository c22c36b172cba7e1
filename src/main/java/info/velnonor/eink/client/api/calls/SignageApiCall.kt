/*
 * Shared contract for suspendable API calls returning a failure or result.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

interface SignageApiCall<out T> {

    suspend fun executeSignageApiCall(): Either<Failure, T>

}
