package info.velnonor.eink.client.rest.failure

fun ApiFailure.convertToMessage(): String {
    // Network errors omit the exception detail; the others include code and message.
    return when (this) {
        is ApiFailure.CustomResponse -> "Request response: $code $message"
        is ApiFailure.NetworkError -> "Network error"
        is ApiFailure.ProtocolError -> "Protocol error: $code $message"
        is ApiFailure.ServerError -> "Server error: $code $message"
        ApiFailure.UnknownError -> "Unknown error"
    }
}
