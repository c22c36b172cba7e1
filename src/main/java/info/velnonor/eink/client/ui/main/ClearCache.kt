/*
 * Fetches the clear-cache use case from the factory and runs it on every call.
 */
package info.velnonor.eink.client.ui.main

internal suspend fun MainFragment.clearCache() {
    useCaseFactory.getClearCacheUseCase().execute()
}
