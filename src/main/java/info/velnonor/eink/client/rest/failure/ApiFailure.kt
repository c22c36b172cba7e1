/*
 * Classifies REST call failures as feature failures and renders each kind as a one-line text.
 */
package info.velnonor.eink.client.rest.failure

import info.velnonor.eink.client.functional.Failure

/**
 * How a REST call failed: no answer at all, or an answer whose status is not a success.
 */
sealed class ApiFailure : Failure.FeatureFailure() {
    /**
     * Only kind without a status code; holds whatever the request threw.
     */
    data class NetworkError(val exception: Throwable) : ApiFailure()
    data class ProtocolError(val code: Int, val message: String) : ApiFailure()
    data class ServerError(val code: Int, val message: String) : ApiFailure()
    data class CustomResponse(val code: Int, val message: String) : ApiFailure()
    data object UnknownError : ApiFailure()
}

/**
 * The exhaustive when forces any new subtype to get a text; NetworkError drops its exception, so
 * its text carries no cause.
 */
fun ApiFailure.convertToMessage(): String {
    return when (this) {
        is ApiFailure.CustomResponse -> "Request response: $code $message"
        is ApiFailure.NetworkError -> "Network error"
        is ApiFailure.ProtocolError -> "Protocol error: $code $message"
        is ApiFailure.ServerError -> "Server error: $code $message"
        ApiFailure.UnknownError -> "Unknown error"
    }
}
