/*
 * Holds an observable view's listeners in a set, so duplicates collapse; subclasses notify through
 * a copied snapshot, which stays intact when listeners unregister during iteration.
 */
package info.velnonor.eink.client.mvc

abstract class BaseObservableViewMvc<ListenerType> : BaseViewMvc(),
    ObservableViewMvc<ListenerType> {

    private val listeners by lazy { HashSet<ListenerType>() }

    override fun registerListener(listener: ListenerType) {
        listeners.add(listener)
    }

    override fun unregisterListener(listener: ListenerType) {
        listeners.remove(listener)
    }

    protected fun listenersSnapshot(): Set<ListenerType> {
        return listeners.toSet()
    }
}
