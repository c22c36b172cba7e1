/*
 * Collects an image body, a high-res flag and a device id through chained setters.
 * executeSignageApiCall then checks these values and uploads the image as a multipart part through
 * VelnonorApi.uploadPreviewV2, logging how the request ended.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.rest.createRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody

import timber.log.Timber

class PreviewCallV2(private val velnonorApi: VelnonorApi) : SignageApiCall<Unit> {
  /**
   * Each value stays null until its setter runs, and nothing in this class clears it, so a reused
   * instance sends the same values again.
   */
  private var deviceId: String? = null
  private var highRes: Boolean? = null
  private var image: RequestBody? = null

  fun setImage(image: RequestBody): PreviewCallV2 = apply { this.image = image }

  fun isHighRes(highRes: Boolean): PreviewCallV2 = apply { this.highRes = highRes }

  fun deviceId(deviceId: String): PreviewCallV2 = apply { this.deviceId = deviceId }


  override suspend fun executeSignageApiCall(): Either<Failure, Unit> {
    // The values are checked in this order, so the first missing one picks the failure: with
    // nothing set, the result is InvalidParameter, not DeviceIdMissing.
    val image = image ?: return Either.Left(Failure.InvalidParameter)
    val highRes = this.highRes ?: return Either.Left(Failure.InvalidParameter)
    val deviceId = deviceId ?: return Either.Left(Failure.DeviceIdMissing)
    // The part is sent under the form field name "image", with the device id as its file name.
    val picture = MultipartBody.Part.createFormData("image", deviceId, image)
    val retrofitCall = velnonorApi.uploadPreviewV2(deviceId, highRes, picture)

    return retrofitCall
      .createRequest()
      .onSuccess { Timber.d("Upload preview completed") }
      .onFailure { failure -> Timber.e("Upload preview failed ($failure)") }
      .let { Either.Right(Unit) }
  }
}
