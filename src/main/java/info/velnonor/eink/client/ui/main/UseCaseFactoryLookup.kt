/*
 * Supplies a UseCaseFactory on demand. It resolves the factory from the Koin scope of the wrapped
 * ComponentCallbacks on every invocation.
 */
package info.velnonor.eink.client.ui.main

import android.content.ComponentCallbacks
import info.velnonor.eink.client.usecase.UseCaseFactory
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class UseCaseFactoryLookup(private val callbacks: ComponentCallbacks,
                           private val qualifier: Qualifier?,
                           private val parameters: (() -> ParametersHolder)?) : Function0<UseCaseFactory>
{
   /**
    * The optional qualifier and parameter factory are passed to Koin unchanged.
    */
   override fun invoke(): UseCaseFactory = callbacks.getKoinScope().get(UseCaseFactory::class, qualifier, parameters)
}
