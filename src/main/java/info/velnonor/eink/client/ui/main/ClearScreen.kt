/*
 * Fetches the clear-screen use case from the factory and runs it on every call.
 */
package info.velnonor.eink.client.ui.main

internal suspend fun MainFragment.clearScreen() {
    useCaseFactory.getClearScreenUseCase().execute()
}
