/*
 * Reports one proof-of-display entry for each quarter hour that has passed since the stored
 * reporting time. Each entry lasts 15 minutes and uses a default page asset. Both ends of the span
 * are rounded up to quarter-hour boundaries, and one batch holds at most 96 entries. On the first
 * run only the current time is stored. Once a batch is built, the stored time moves to now before
 * the upload runs. A failed upload therefore does not send those quarter hours again.
 */
package info.velnonor.eink.client.usecase

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.dto.proofofdisplay.AssetType
import info.velnonor.eink.client.api.dto.proofofdisplay.ProofOfDisplayInsertBatchDto
import info.velnonor.eink.client.api.dto.proofofdisplay.ProofOfDisplayInsertDto
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

import java.util.Calendar
import java.util.Date

class GatherProofOfDisplayUseCase(
    private val callFactory: CallFactory,
    private val preferences: IPreferences,
) {

    companion object {
        private const val DEFAULT_ASSET = "Default"
    }

    suspend fun execute(): Either<Failure, Unit> {
        val lastReportingTime = preferences.getLastProofOfDisplayReportingTime()
        // -1 means that no reporting time has been stored yet.
        if (lastReportingTime != -1L) {
            val proofOfDisplay = createProofOfDisplayBatch()
            // Null means less than one quarter hour has passed. The use case returns
            // InvalidParameter and leaves the stored time unchanged.
            if (proofOfDisplay == null) {
                return Either.Left(Failure.InvalidParameter)
            }
            return callFactory
                .getProofOfDisplayCall()
                .requestBody(proofOfDisplay)
                .executeSignageApiCall()
        }

        // No reporting time stored yet: only record the starting point
        preferences.setLastProofOfDisplayReportingTime(Date().time)
        return Either.Right(Unit)
    }

    private suspend fun createProofOfDisplayBatch(): ProofOfDisplayInsertBatchDto? {
        val lastReportingTime = preferences.getLastProofOfDisplayReportingTime()
        // Example: last report 10:07 rounds to 10:15 and now 11:02 rounds to 11:15. The 60 minutes
        // between them give 4 entries: 10:15, 10:30, 10:45 and 11:00.
        val startTime = findNextQuarterDivisibleTime(Calendar.getInstance().apply { timeInMillis = lastReportingTime })
        val currentTime = findNextQuarterDivisibleTime(Calendar.getInstance())
        val numberOfEntries = getNumberOfEntries(startTime.timeInMillis, currentTime.timeInMillis)
        if (numberOfEntries < 1) {
            return null
        }

        val batch = mutableListOf<ProofOfDisplayInsertDto>()
        for (i in 0..numberOfEntries - 1) {
            val item = createEntry(startTime)
            batch.add(item)
            // startTime is a clone, so advancing it in place is fine. createEntry has already
            // copied its millis before the step.
            startTime.add(Calendar.MINUTE, 15)
        }

        // The current time is stored, not the end of the last slot. The next run is measured from
        // now.
        preferences.setLastProofOfDisplayReportingTime(Date().time)
        return ProofOfDisplayInsertBatchDto(batch)
    }

    // Number of quarter hours between the two times, capped at 96
    private fun getNumberOfEntries(startTime: Long, endTime: Long): Int {
        // Integer division drops partial quarter hours. The cap of 96 equals 24 hours.
        val deltaMS = endTime - startTime
        val deltaS = deltaMS / 1000
        val deltaM = deltaS / 60
        val quarterHours = deltaM / 15
        val numberOfEntries = quarterHours.toInt()
        return if (numberOfEntries > 96) 96 else numberOfEntries
    }

    private fun findNextQuarterDivisibleTime(currentTime: Calendar): Calendar {
        // Make a copy so we don't alter the original
        val newTime = currentTime.clone() as Calendar

        val minutes = newTime.get(Calendar.MINUTE)
        val remainder = minutes % 15
        // Example: minute 7 gives remainder 7 and adds 8, so 10:07 becomes 10:15. Minute 45 adds
        // 0, so 10:45:30 only loses its seconds.
        val difference = if (remainder == 0) 0 else (15 - remainder)
        newTime.add(Calendar.MINUTE, difference)

        newTime.set(Calendar.SECOND, 0)
        newTime.set(Calendar.MILLISECOND, 0)

        return newTime
    }

    private suspend fun createEntry(calendar: Calendar): ProofOfDisplayInsertDto {
        val proofOfDisplay = ProofOfDisplayInsertDto()
        proofOfDisplay.timestamp = calendar.timeInMillis
        // 900000 ms matches the 15-minute step between entries.
        proofOfDisplay.duration = 15 * 60 * 1000
        // The device and content IDs are read again for every entry.
        proofOfDisplay.deviceId = preferences.getDeviceId()
        proofOfDisplay.contentId = preferences.getContentId()
        proofOfDisplay.assetId = DEFAULT_ASSET
        proofOfDisplay.assetName = DEFAULT_ASSET
        proofOfDisplay.assetType = AssetType.PAGE
        proofOfDisplay.impressionStartCount = 1
        proofOfDisplay.impressionEndCount = 1
        proofOfDisplay.clickCount = 0

        return proofOfDisplay
    }
}
