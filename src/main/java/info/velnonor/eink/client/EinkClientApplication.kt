/*
 * Starts Koin dependency injection with appModule when the application is created, then sets up
 * file logging.
 */
package info.velnonor.eink.client

import android.app.Application
import info.velnonor.eink.client.di.appModule
import info.velnonor.log.Logging
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class EinkClientApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Start Koin
        startKoin {
            androidLogger(Level.DEBUG)
            // Supplies the application as the Android context that modules resolve.
            androidContext(this@EinkClientApplication)

            // Modules
            modules(appModule)
        }


        // Logging is set up only after Koin has started.
        Logging.initialize(this, true, "einkApplication.log")
    }
}
