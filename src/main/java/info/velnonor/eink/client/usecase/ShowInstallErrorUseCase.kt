/*
 * Shows an install error by wrapping the given title and message in an ErrorLayout and passing it
 * to ShowImageUseCase under a fixed picture name, with no force argument.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import info.velnonor.eink.client.ui.install.layout.ErrorLayout

class ShowInstallErrorUseCase (private val context: Context, private val showImageUseCase: ShowImageUseCase) {
    suspend fun execute(errorTitle: String, errorMessage: String) {
        showImageUseCase.execute(INSTALL_ERROR_PICTURE_NAME, ErrorLayout(errorTitle, errorMessage, context))
    }

    companion object {
        const val INSTALL_ERROR_PICTURE_NAME= "InstallError.jpg"
    }
}
