/*
 * Supplies a WebSocketConnection on demand. It resolves the connection from the Koin scope of the
 * wrapped ComponentCallbacks each time it is invoked.
 */
package info.velnonor.eink.client.ui.main

import android.content.ComponentCallbacks
import info.velnonor.eink.client.websocket.WebSocketConnection
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class WebSocketConnectionLookup(private val callbacks: ComponentCallbacks,
                                private val qualifier: Qualifier?,
                                private val parameters: (() -> ParametersHolder)?) : Function0<WebSocketConnection>
{
   /**
    * Whether repeated calls return the same connection depends on how the type is declared in
    * Koin.
    */
   override fun invoke(): WebSocketConnection = callbacks.getKoinScope().get(WebSocketConnection::class, qualifier, parameters)
}
