/*
 * Lists the error kinds as singleton objects; BaseFailure carries a message, and the abstract
 * FeatureFailure can be subclassed further.
 */
package info.velnonor.eink.client.functional

sealed class Failure {

    data object NetworkConnection : Failure()
    data object ServerError : Failure()
    data object UnknownError : Failure()
    data class BaseFailure(val message: String) : Failure()

    data object DeviceIdMissing : Failure()

    data object UpdateNotNeeded : Failure()
    data object NotRegistered : Failure()
    data object NotFound : Failure()
    data object InvalidParameter : Failure()

    /** Extend this class for feature specific failures.*/
    abstract class FeatureFailure : Failure()
}
