/*
 * Renders the install screen, built from the server URL and activation code read from preferences,
 * and hands it to ShowImageUseCase under a fixed picture name. The force flag is passed through
 * unchanged.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.ui.install.layout.InstallCodeLayout

class ShowInstallCodeUseCase(
    private val context: Context,
    private val preferences: IPreferences,
    private val showImageUseCase: ShowImageUseCase
) {
    suspend fun execute(force: Boolean = false) {
        showImageUseCase.execute(
            PICTURE_WITH_CODE_NAME,
            InstallCodeLayout(preferences.getServerUrl(), preferences.getActivationCode(), context),
            force
        )
    }

    companion object {
        const val PICTURE_WITH_CODE_NAME = "pictureWithInstallCode.jpg"
    }
}
