/*
 * Payload-free connection signals; EventPublisher's superclass match delivers both to ServiceEvent
 * subscribers.
 */
package info.velnonor.eink.client.event

sealed class ServiceEvent {
    data object ServiceConnected : ServiceEvent()
    data object ServiceDisconnected : ServiceEvent()
}
