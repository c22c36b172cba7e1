/*
 * Declares the Retrofit HTTP endpoints the e-ink client calls: checking for and downloading
 * updates, registering and installing the device, uploading metrics, proof-of-display batches,
 * previews and logs, a server hello check, and fetching content by URL for caching. Each method
 * returns a Retrofit Call, so no request is sent until the caller executes or enqueues it.
 * Register, install, install-by-rule and hello deserialize into their DTOs, while the rest return
 * the raw OkHttp body for the caller to read and close.
 */
package info.velnonor.eink.client.api

import info.velnonor.eink.client.api.dto.HelloServerResponse
import info.velnonor.eink.client.api.dto.install.InstallByRuleRequestBody
import info.velnonor.eink.client.api.dto.install.InstallByRuleResponseBody
import info.velnonor.eink.client.api.dto.install.InstallRequestBody
import info.velnonor.eink.client.api.dto.install.InstallResponseBody
import info.velnonor.eink.client.api.dto.metric.MetricUploadBatchDto
import info.velnonor.eink.client.api.dto.proofofdisplay.ProofOfDisplayInsertBatchDto
import info.velnonor.eink.client.api.dto.register.RegisterRequestBody
import info.velnonor.eink.client.api.dto.register.RegisterResponseBody

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface VelnonorApi {
	/**
	 * Every path here starts with a slash, so Retrofit resolves it against the host of the base
	 * URL and drops any path the base URL has.
	 */
	@GET("/api/storage/update/android-eink/release.txt")
	fun getUpdateVersion(): Call<okhttp3.ResponseBody>

	@GET("/api/storage/update/android-eink/EinkClient-release.apk")
	@Streaming
	fun downloadUpdate(): Call<okhttp3.ResponseBody>

	@POST("/public-api/device/register")
	fun register(@Body registerRequest: RegisterRequestBody): Call<RegisterResponseBody>

	@POST("/public-api/device/install")
	fun install(@Body installRequest: InstallRequestBody): Call<InstallResponseBody>

	@POST("/public-api/device/installDeviceByRule")
	fun installDeviceByRule(@Body installByRuleRequestBody: InstallByRuleRequestBody): Call<InstallByRuleResponseBody>

	@POST("/public-api/device/insertMetrics")
	fun metrics(
		@Query("deviceId") deviceId: String,
		@Body metricUploadBatchDto: MetricUploadBatchDto
	): Call<okhttp3.ResponseBody>

	@POST("/public-api/proof-of-display/insert/batch")
	fun proofOfDisplay(@Body proofOfDisplayInsertBatchDto: ProofOfDisplayInsertBatchDto): Call<okhttp3.ResponseBody>

	@Multipart
	@POST("/public-api/v2/device/uploadPreview")
	fun uploadPreviewV2(
		@Query("deviceId") deviceId: String,
		@Query("highRes") highRes: Boolean,
		@Part image: MultipartBody.Part
	): Call<okhttp3.ResponseBody>

	/**
	 * The zipped=true query is fixed in the path template, and the device id is substituted into
	 * the path.
	 */
	@Multipart
	@POST("/public-api/device/uploadLog/{deviceId}?zipped=true")
	fun log(@Path("deviceId") deviceId: String, @Part log: MultipartBody.Part): Call<okhttp3.ResponseBody>

	@GET("/public-api/device/helloServer")
	fun helloServer(): Call<HelloServerResponse>

	@Streaming
	@GET
	fun cache(@Url url: String, @HeaderMap headers: Map<String, String>): Call<okhttp3.ResponseBody>
}
