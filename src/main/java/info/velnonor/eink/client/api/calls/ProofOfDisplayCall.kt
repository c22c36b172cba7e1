/*
 * Uploads a batch of proof-of-display records through VelnonorApi.proofOfDisplay. The batch must
 * be set with requestBody before executeSignageApiCall runs; otherwise that method returns
 * Failure.InvalidParameter without calling the API.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.dto.proofofdisplay.ProofOfDisplayInsertBatchDto
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.rest.createRequest

import timber.log.Timber

class ProofOfDisplayCall(private val velnonorApi: VelnonorApi) : SignageApiCall<Unit> {
  private var requestBody: ProofOfDisplayInsertBatchDto? = null

  /**
   * Returns this instance through apply, so the setter can be chained straight into
   * executeSignageApiCall.
   */
  fun requestBody(requestBody: ProofOfDisplayInsertBatchDto) = apply {
    this.requestBody = requestBody
  }


  override suspend fun executeSignageApiCall(): Either<Failure, Unit> {
    val requestBody = requestBody ?: return Either.Left(Failure.InvalidParameter)
    val retrofit = velnonorApi.proofOfDisplay(requestBody)
    // The outcome of the request is only written to the log here.
    retrofit.createRequest()
      .onSuccess { Timber.d("ProofOfDisplay upload successful") }
      .onFailure { Timber.e("ProofOfDisplay upload failed") }
    return Either.Right(Unit)
  }
}
