package info.velnonor.log

import android.content.Intent
import android.os.Environment
import info.velnonor.eink.client.Harness
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stub.drive
import timber.log.Timber

/** The log library as the app starts it (EinkClientApplication runs Logging.initialize). */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val h by lazy { Harness(folder) }
    private val logs by lazy { File(h.app.filesDir, "logs") }
    private val logFile by lazy { File(logs, "einkApplication.log") }

    /** The app's start as a new process runs it; Timber and Logging are static, so an earlier test's state is cleared. */
    private fun startApp() {
        stopKoin()
        Logging.destroy()
        Logging.logFileName = null
        h.app.onCreate()
        // The file tree subscribes to its records on an io thread; until then records are not
        // kept, so the test begins once one has landed.
        eventually {
            Timber.tag("Start").i("ready")
            Thread.sleep(20)
            logFile.exists() && logFile.readText().contains("ready")
        }
    }

    /** Waits (real time) for the file tree's background writer. */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun zipText(zip: File, entry: String) = ZipFile(zip).use { z -> z.getInputStream(z.getEntry(entry)).reader().readText() }

    @Before
    fun setUp() = startApp()

    @After
    fun tearDown() = h.close()

    @Test
    fun logCallsLandInAppLogFileWithDateLabelTagAndMessage() {
        Timber.tag("Player").d("debug detail")
        Timber.tag("Player").i("shown %s", "a.png")
        Timber.tag("Player").w("slow")
        Timber.tag("Player").e("failed")
        Timber.tag("Player").wtf("broken")
        eventually { logFile.exists() && logFile.readText().contains("broken") }
        val lines = logFile.readLines().filter { it.contains("\tPlayer\t") }
        val date = """\d{4}-\d\d-\d\d \d\d:\d\d:\d\d UTC"""
        assertEquals(4, lines.size)
        listOf("INFO\tPlayer\tshown a.png", "WARN\tPlayer\tslow", "ERROR\tPlayer\tfailed", "ASSERT\tPlayer\tbroken")
            .zip(lines).forEach { (expected, line) -> assertTrue(line, line.matches(Regex("$date\t$expected"))) }
        // Debug is off in a release build: the DEBUG record was dropped, not only delayed.
        assertFalse(logFile.readText().contains("debug detail"))

        // Records logged from several threads at once all land, each with a whole date
        val threads = (1..4).map { t -> Thread { repeat(250) { Timber.tag("Worker").i("t$t n$it") } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        eventually { logFile.readLines().count { it.contains("\tWorker\t") } == 1000 }
        logFile.readLines().filter { it.contains("\tWorker\t") }
            .forEach { assertTrue(it, it.matches(Regex("$date\tINFO\tWorker\tt\\d n\\d+"))) }
    }

    @Test
    fun fileLargerThanFiveMegabytesRotatesKeepingFive() {
        (1..5).forEach { File(logs, "einkApplication.log.$it.log").writeText("old $it") }
        logFile.writeText("x".repeat(5 * 1024 * 1024 - 200) + "\n")
        Timber.tag("T").i("still below the limit")
        Timber.tag("T").i("y".repeat(200))
        val first = File(logs, "einkApplication.log.1.log")
        eventually { first.length() > 5 * 1024 * 1024 }
        // One rotation, after the line that passed the limit: the live file became .1, the others moved up one.
        assertTrue(first.readText().let { it.contains("still below the limit") && it.trimEnd().endsWith("y".repeat(200)) })
        (2..5).forEach { assertEquals("old ${it - 1}", File(logs, "einkApplication.log.$it.log").readText()) }
        assertEquals((1..5).map { "einkApplication.log.$it.log" }.toSet(), logs.list()!!.filter { Regex("""\.\d+\.log$""").containsMatchIn(it) }.toSet())

        Timber.tag("T").i("after rotation")
        eventually { logFile.exists() && logFile.readText().contains("after rotation") }
        assertTrue(logFile.length() < 1000)
    }

    @Test
    fun legacyLogFilesAreMigratedNewestFirst() {
        (1..7).forEach { File(logs, "2020-01-0${it}T10-00-00.log").writeText("legacy $it") }
        ZipOutputStream(File(logs, "archivedLogs-2020.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("2020-01-08T10-00-00.log"))
            it.write("legacy 8".toByteArray())
        }
        File(logs, "appState.log").writeText("state")

        startApp()

        // The five newest, the archived one among them, get the lowest indexes; older ones and the app state go.
        (1..5).forEach { assertEquals("legacy ${9 - it}", File(logs, "velnonor.log.$it.log").readText()) }
        assertEquals(
            (1..5).map { "velnonor.log.$it.log" }.toSet(),
            logs.list()!!.filter { it != "einkApplication.log" }.toSet()
        )
    }

    @Test
    fun cycleUploadsLogZipAndGetLogBroadcastCopiesItToDocuments() {
        Timber.tag("Cycle").i("before the cycle")
        eventually { logFile.exists() && logFile.readText().contains("before the cycle") }
        h.installed()
        h.launch()
        assertTrue(drive(60) { h.server.uploads["log"] == 1 })
        assertTrue(zipText(File(folder.root, "uploads/log/1.zip"), "einkApplication.log").contains("before the cycle"))

        h.app.sendBroadcast(Intent("info.velnonor.eink.client.intent.getLog"))
        val copy = File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "einkApplication.log.zip")
        assertTrue(drive(30) { copy.exists() })
        assertTrue(zipText(copy, "einkApplication.log").contains("before the cycle"))
    }

    @Test
    fun loggerFacadeReachesListenersAndCountersResetOnRead() {
        val records = CopyOnWriteArrayList<LogRecord>()
        val late = CopyOnWriteArrayList<LogRecord>()
        fun listener(into: MutableList<LogRecord>) = object : LogObservable.Listener {
            override fun onLogObtained(logRecord: LogRecord) { into += logRecord }
        }
        val first = listener(records)
        Logging.registerLogListener(first)
        records.clear() // registering replays the latest record logged before
        listOf(Logging.numberOfInfoLogs, Logging.numberOfWarnLogs, Logging.numberOfErrorLogs)

        Logger.debugWithTag(Label.CACHE) { "dropped" }
        Logger.infoWithTag(Label.CACHE) { "cached a.png" }
        Logger.tag("Net").warn { "slow" }
        Logger.error(IOException("boom")) { "failed" }
        Logger.wtf { "never" }

        assertEquals(
            listOf(Priority.INFO, Priority.WARN, Priority.ERROR, Priority.ASSERT).map { it.priority },
            records.map { it.priority }
        )
        assertEquals(LogRecord(records[0].date, "CACHE", Priority.INFO.priority, "cached a.png", Label.CACHE), records[0])
        assertEquals(Triple("Net", "slow", Label.NONE), records[1].let { Triple(it.tag, it.message, it.label) })
        assertTrue(records[2].message!!.startsWith("failed") && records[2].message!!.contains("IOException: boom"))

        // A listener registering later gets the latest record (sent to it alone); an unregistered one gets no more.
        Logging.registerLogListener(listener(late))
        assertEquals(listOf("never"), late.map { it.message })
        Logging.unregisterLogListener(first)
        val seen = records.size
        Logger.info { "after" }
        assertEquals(seen, records.size)
        assertEquals("after", late.last().message)

        // Counters: INFO 2, WARN 1, ERROR and ASSERT 2 (DEBUG not counted); each read resets.
        assertEquals(listOf(2L, 1L, 2L), listOf(Logging.numberOfInfoLogs, Logging.numberOfWarnLogs, Logging.numberOfErrorLogs))
        assertEquals(listOf(0L, 0L, 0L), listOf(Logging.numberOfInfoLogs, Logging.numberOfWarnLogs, Logging.numberOfErrorLogs))
    }
}
