/*
 * Supplies a DeviceInfoCollector on demand. It resolves the collector from the Koin scope of the
 * wrapped ComponentCallbacks each time it is invoked.
 */
package info.velnonor.eink.client.ui.main

import android.content.ComponentCallbacks
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfoCollector
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DeviceInfoCollectorLookup(private val callbacks: ComponentCallbacks,
                                private val qualifier: Qualifier?,
                                private val parameters: (() -> ParametersHolder)?) : Function0<DeviceInfoCollector>
{
   /**
    * Whether repeated calls return the same instance depends on how the type is declared in Koin.
    */
   override fun invoke(): DeviceInfoCollector = callbacks.getKoinScope().get(DeviceInfoCollector::class, qualifier, parameters)
}
