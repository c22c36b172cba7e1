/*
 * Supplies an AdvancedConfigurationHandler on demand. As a Function0 it can serve as a lazy
 * provider, resolving the handler from the Koin scope of the wrapped ComponentCallbacks.
 */
package info.velnonor.eink.client.ui.main

import android.content.ComponentCallbacks
import info.velnonor.eink.client.advancedconfiguration.AdvancedConfigurationHandler
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AdvancedConfigurationHandlerLookup(private val callbacks: ComponentCallbacks,
                                         private val qualifier: Qualifier?,
                                         private val parameters: (() -> ParametersHolder)?) : Function0<AdvancedConfigurationHandler>
{
   /**
    * Looks the scope up again on every call and passes the optional qualifier and parameter
    * factory through unchanged.
    */
   override fun invoke(): AdvancedConfigurationHandler = callbacks.getKoinScope().get(AdvancedConfigurationHandler::class, qualifier, parameters)
}
