/*
 * A view whose listeners of one type can be added and removed.
 */
package info.velnonor.eink.client.mvc

interface ObservableViewMvc<ListenerType> : ViewMvc {

    fun registerListener(listener: ListenerType)

    fun unregisterListener(listener: ListenerType)
}
