/*
 * Acts as a plain function that returns an EventPublisher from the Koin scope of the given
 * component, using the stored qualifier and parameters.
 */
package info.velnonor.eink.client.ui.main

import android.content.ComponentCallbacks

import info.velnonor.eink.client.event.EventPublisher

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class EventPublisherProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    /**
     * Lookup runs on every call rather than at construction, so the scope must exist by then.
     */
    override operator fun invoke(): Any =
        callbacks.getKoinScope().get<EventPublisher>(qualifier, parameters)
}
