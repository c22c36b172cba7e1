/*
 * Prunes cached downloads in two passes over files matched by rotation rules. Files whose name up
 * to the first dot is listed in currentlyUsedFilesPath are excluded first. The rest are paired
 * with every rule whose regex matches. WIPE files are then removed by age, and LRU files are
 * removed oldest first while disk usage stays high.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Environment
import android.os.StatFs
import info.velnonor.eink.client.api.dto.cache.RotateRules
import info.velnonor.eink.client.api.dto.cache.RotateStrategy
import info.velnonor.eink.client.api.dto.cache.RotateThreshold
import timber.log.Timber
import java.io.File
import java.util.regex.Pattern

/**
 * Deletes files in the external Downloads dir that match a rule's urlPattern, except files named
 * after a hash listed in currentlyUsedFilesPath: the cached "<hash>.<ext>" and its resized copy
 * "<hash>.<ext>-resized.<ext>".
 */
class RotateCacheUseCase(private val context: Context) {

	companion object {
		/**
		 * 604,800,000 ms: a WIPE file modified eight days ago is deleted, one modified six days
		 * ago is kept.
		 */
		private const val SEVEN_DAYS_IN_MS = 7L * 24 * 60 * 60 * 1000
		/**
		 * The two marks give hysteresis: LRU deletion starts only above 80% usage, then runs until
		 * usage is 60% or below, so 70% usage triggers nothing.
		 */
		private const val HIGH_WATERMARK_PERCENT = 0.80
		private const val LOW_WATERMARK_PERCENT = 0.60
	}

	data class RuleAppliedResource(
			val file: File,
			val strategy: RotateStrategy,
			val threshold: RotateThreshold,
	)

	/**
	 * Used space is total blocks minus free blocks on the volume holding filesDir, not the
	 * Downloads directory being pruned.
	 */
	private fun getInternalStorageUsedSpace(): Long {
		val stat = StatFs(context.filesDir.path)

		val blockSize = stat.blockSizeLong
		val freeBlocks = stat.freeBlocksLong
		val availableSpace = (freeBlocks * blockSize)

		val totalSpace = stat.blockCountLong * blockSize
		return totalSpace - availableSpace
	}

	private fun getInternalStorageTotalSpace(): Long {
		val stat = StatFs(context.filesDir.path)

		val blockSize = stat.blockSizeLong
		return stat.blockCountLong * blockSize
	}

	fun execute(
			currentlyUsedFilesPath: List<String>,
			rotateRules: List<RotateRules>,
	) {
		if (Timber.treeCount > 0) Timber.d("Rotating cache")

		val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return

		// A null listing ends the run. A name like abc.jpg-resized.jpg is checked as abc.
		val files = dir.listFiles()?.filter { currentlyUsedFilesPath.contains(it.name.substringBefore('.')).not() } ?: return
		val candidate = ArrayList<RuleAppliedResource>()
		rotateRules.forEach { rule ->
			val pattern = Pattern.compile(rule.urlPattern)
			// find() accepts a match anywhere in the absolute path. A file matched by several
			// rules gets one entry per rule.
			files.forEach { file ->

				if (pattern.matcher(file.absolutePath).find()) {
					candidate.add(RuleAppliedResource(
							file,
							rule.strategy,
							rule.threshold,
					))
				}
			}
		}

		if (candidate.isEmpty()) return

		// Always remove WIPE files older than SEVEN_DAYS
		var numberOfRemovedFile = 0
		candidate.filter { resource ->
			resource.strategy == RotateStrategy.WIPE
		}.filter { resource ->
			System.currentTimeMillis() - resource.file.lastModified() >= SEVEN_DAYS_IN_MS
		}.forEach { resource ->
			resource.file.delete()
			numberOfRemovedFile += 1
		}

		if (isStorageSpaceUsedAboveHighWaterMark()) {
			val allFilesWithLru = candidate.filter { resource ->
				resource.strategy == RotateStrategy.LRU
			}.sortedBy { resource -> // least recently modified first
				resource.file.lastModified()
			}
			var index = 0
			// Usage is read again before each deletion, so the loop stops once usage is at or
			// below 60%, or when the LRU list runs out.
			while (isStorageSpaceUsedAboveLowWaterMark()
					&& index >= 0
					&& index < allFilesWithLru.size) {
				allFilesWithLru[index].file.delete()
				numberOfRemovedFile += 1
				index += 1
			}
		}

		if (Timber.treeCount > 0) Timber.d("Number of removed cache files: $numberOfRemovedFile")
	}

	private fun isStorageSpaceUsedAboveHighWaterMark() = (getInternalStorageUsedSpace() / getInternalStorageTotalSpace().toDouble()) > HIGH_WATERMARK_PERCENT
	private fun isStorageSpaceUsedAboveLowWaterMark() = (getInternalStorageUsedSpace() / getInternalStorageTotalSpace().toDouble()) > LOW_WATERMARK_PERCENT
}
