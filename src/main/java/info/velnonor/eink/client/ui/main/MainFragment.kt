package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import timber.log.Timber

class MainFragment
{
   private suspend fun startClientBody()
   {
      val name = preferences.getDeviceName()
      // An empty name leaves the displayed device name untouched.
      if (name.isNotEmpty())
         mainViewMvc.setDeviceName(name)

      checkRequirements()
      gatherMetrics()
      uploadLog()
      gatherProofOfDisplay()

      if (isUpdateNeeded())
      {
         val result = useCaseFactory.updateAppUseCase.execute()
         // A successful update takes over; registration is skipped
         if (result.rightOrNull == true) return
      }

      register()
   }

   private suspend fun keepAliveTimerBody()
   {
      val timerDuration = preferences.getKeepAliveThreshold()
      delay(timerDuration)
      // Checks for cancellation again after the wait, so a timer cancelled just as the delay ends
      // neither destroys the socket nor powers off.
      currentCoroutineContext().ensureActive()

      webSocketConnection.destroy()
      val wakeupDelay = preferences.getNextWakeUpDelayInSeconds()
      // The tree count check skips building the message when no logger is planted.
      if (Timber.treeCount > 0) Timber.i("Websocket keep alive timer expired going to sleep for $wakeupDelay s")
      epdServiceConnector.powerOff(wakeupDelay)
   }

   private suspend fun uploadLogBody(): Either<Failure, Unit>
   {
      if (Timber.treeCount > 0) Timber.d("Uploading device logs")
      return useCaseFactory.uploadLogUseCase.execute()
   }
}
