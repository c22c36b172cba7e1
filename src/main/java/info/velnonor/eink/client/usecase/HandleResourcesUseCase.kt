/*
 * Picks one cached resource to display next and hands it to RefreshImageUseCase. Each URL is
 * fetched through the cache, the stored last-loaded picture locates the current position, and the
 * entry after it is refreshed along with its changed flag.
 */
package info.velnonor.eink.client.usecase

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.cache.CacheResult
import info.velnonor.eink.client.cache.ICache
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

class HandleResourcesUseCase(
    private val cache: ICache,
    private val preferences: IPreferences,
    private val refreshImageUseCase: RefreshImageUseCase
) {

    suspend fun execute(fileUrls: List<String>): Either<Failure, Unit> {
        // URLs whose fetch fails are dropped without error, so indexes refer only to the
        // successful results, kept in URL order.
        val cacheResults: List<CacheResult> = fileUrls.mapNotNull { url -> cache.fetchResource(url).rightOrNull }
        val lastPicture = preferences.getLastLoadedPicture()
        // Pick the resource after the last shown one, wrapping around to the first
        val nextResource = runCatching {
            if (lastPicture.isNotEmpty()) {
                // Matches by substring, so lastPicture only has to contain a result's filePath.
                // The first such entry wins.
                val lastIndex = cacheResults.indexOfFirst { lastPicture.contains(it.filePath) }
                // With three results, a match at index 0 gives 1, a match at index 2 gives 0, and
                // no match (-1) also gives 0.
                val nextIndex = if (lastIndex != -1 && lastIndex + 1 < cacheResults.size) lastIndex + 1 else 0
                // With no results, this index or first() throws. runCatching turns that into a
                // null, which returns InvalidParameter.
                cacheResults[nextIndex]
            } else cacheResults.first()
        }.getOrNull()
            ?: return Either.Left(Failure.InvalidParameter)
        return refreshImageUseCase.execute(nextResource.filePath, nextResource.changed)
    }
}
