package info.velnonor.eink.client.event

class EventPublisher {
    private val listeners = mutableMapOf<Class<*>, MutableList<(Any) -> Unit>>()

    fun <T> subscribe(eventType: Class<T>, listener: (T) -> Unit) {
        listeners.getOrPut(eventType) { mutableListOf() }.add(listener as (Any) -> Unit)
    }

    /**
     * Removal only works with the same listener instance that was subscribed.
     */
    fun <T> unsubscribe(eventType: Class<T>, listener: (T) -> Unit) {
        listeners[eventType]?.remove(listener as (Any) -> Unit)
    }

    // Delivers to listeners registered for the event's class or its direct superclass
    fun <T : Any> fireEvent(event: T) {
        val eventType = event.javaClass
        // Every matching entry is notified, so an exact-class and a superclass subscription both fire.
        listeners.entries.filter { it.key == eventType || it.key == eventType.superclass }
            .forEach { entry -> entry.value.forEach { it(event) } }
    }
}
