/*
 * Runs a Retrofit call on the IO dispatcher and folds its outcome into an Either: a success
 * response, a failure chosen by status code, or a network failure for anything thrown.
 */
package info.velnonor.eink.client.rest

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.rest.failure.ApiFailure
import info.velnonor.eink.client.utils.empty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun <T> Call<T>.createRequest(): Either<ApiFailure, RestResponse<T>> =
    withContext(Dispatchers.IO) {
        return@withContext try {
            // execute blocks the thread, which is why the whole body runs under Dispatchers.IO.
            val response = execute()
            val code = response.code()
            val body = response.body()
            val headerBody = response.headers()
            // The error body can only be read once, so it is kept here for every branch
            val errorBody = response.errorBody()?.string() ?: String.empty

            // A 3xx counts as success here; 404 becomes ProtocolError, 503 ServerError, and 100 or
            // 600 CustomResponse.
            when (code) {
                in 200..399 -> Either.Right(RestResponse(code, headerBody, body as T))
                in 400..499 -> Either.Left(ApiFailure.ProtocolError(code, errorBody))
                in 500..599 -> Either.Left(ApiFailure.ServerError(code, errorBody))
                else -> Either.Left(ApiFailure.CustomResponse(code, errorBody))
            }
        } catch (exception: Throwable) {
            Either.Left(ApiFailure.NetworkError(exception))
        }
    }
