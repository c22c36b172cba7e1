// Stand-in for the content server: a loopback MockWebServer that answers the app's REST calls and
// its STOMP endpoint from what it is sent and from the settings below.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.buffer
import okio.sink
import okio.source

/**
 * Serves files of [storageDir] under /api/storage/ (release.txt and the APK under
 * update/android-eink/) and writes uploads to [uploadDir]/<kind>/<n>.<ext>.
 */
class ContentServer(private val storageDir: File, private val uploadDir: File) {

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request.also { requests += it })
        }
    }

    val stomp = StompEndpoint()

    /** Device name given to every installed device; null leaves it unnamed. */
    var deviceName: String? = null

    /** Storage paths (relative to storageDir) offered as content; empty means unassigned. */
    var images: List<String> = emptyList()
    var rotateRules: List<JsonObject> = emptyList()
    var contentId: String? = null
    var updateCron: String? = null
    var versionLimit: String? = null
    var timeZone: String? = null
    var rotation: Int? = null
    var showName: Boolean? = null
    var advancedConfiguration: List<JsonObject> = emptyList()

    /** Status code (e.g. 409, 429, 500) answered to the next register instead of its result. */
    var nextRegisterStatus: Int? = null

    /** Installed devices: device id to activation code. */
    val devices = ConcurrentHashMap<String, String>()

    /** Every request received, in order (bodies of uploads already read, JSON bodies kept). */
    val requests = java.util.concurrent.ConcurrentLinkedQueue<RecordedRequest>()

    /** Uploads received per kind: metrics, proofOfDisplay, preview, log. */
    val uploads = ConcurrentHashMap<String, Int>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when (path) {
            "/public-api/device/helloServer" -> json(200, JsonObject().apply { addProperty("status", HELLO) })
            "/public-api/device/install", "/public-api/device/installDeviceByRule" -> install()
            "/public-api/device/register" -> register(JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject)
            "/public-api/device/insertMetrics" -> upload("metrics", "json", request)
            "/public-api/proof-of-display/insert/batch" -> upload("proofOfDisplay", "json", request)
            "/public-api/v2/device/uploadPreview" -> upload("preview", "jpg", request)
            "/public-endpoint/device" -> MockResponse().withWebSocketUpgrade(stomp)
            else -> when {
                path.startsWith("/public-api/device/uploadLog/") -> upload("log", "zip", request)
                path.startsWith("/api/storage/") -> storage(request)
                else -> message(404, "Not found.")
            }
        }
    }

    private fun install(): MockResponse {
        val deviceId = UUID.randomUUID().toString()
        val activationCode = "%06d".format(Random.nextInt(1_000_000))
        devices[deviceId] = activationCode
        return json(200, JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("activationCode", activationCode)
        })
    }

    private fun register(body: JsonObject): MockResponse {
        nextRegisterStatus?.let {
            nextRegisterStatus = null
            return message(it, "Forced status $it.")
        }
        val deviceId = body.get("deviceId")?.takeUnless { it.isJsonNull }?.asString
        if (deviceId == null || !devices.containsKey(deviceId)) return message(404, DEVICE_NOT_FOUND)

        val answer = JsonObject()
        deviceName?.let { answer.addProperty("deviceName", it) }
        if (images.isEmpty()) answer.addProperty("content", "$url/unassigned.html")
        contentId?.let { answer.addProperty("assignedContentId", it) }
        answer.add("resourcesToCache", JsonObject().apply {
            add("alwaysRecheckResources", array(images.map { image ->
                JsonObject().apply {
                    addProperty("absolutePath", "$url/api/storage/$image")
                    addProperty("resourceType", "SCREENSHOT")
                }
            }))
            add("rotateRules", array(rotateRules))
        })
        if (updateCron != null || versionLimit != null) {
            answer.add("updateRule", JsonObject().apply {
                addProperty("cron", updateCron)
                addProperty("versionLimit", versionLimit)
            })
        }
        timeZone?.let { answer.addProperty("timeZone", it) }
        rotation?.let { answer.add("rotation", JsonObject().apply { addProperty("angle", it) }) }
        showName?.let { answer.addProperty("showName", it) }
        if (advancedConfiguration.isNotEmpty()) {
            answer.add("advancedConfiguration", JsonObject().apply { add("configuration", array(advancedConfiguration)) })
        }
        return json(200, answer)
    }

    private fun storage(request: RecordedRequest): MockResponse {
        val file = File(storageDir, request.requestUrl!!.pathSegments.drop(2).joinToString("/"))
        if (!file.isFile) return message(404, "File not found.")
        val response = MockResponse().setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())))
        val since = request.headers.getDate("If-Modified-Since")
        if (since != null && file.lastModified() / 1000 <= since.time / 1000) return response.setResponseCode(304)
        return response
            .setHeader("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            .setBody(Buffer().apply { file.source().use { writeAll(it) } })
    }

    /** Multipart uploads keep their first part, JSON uploads their whole body. */
    @Synchronized
    private fun upload(kind: String, extension: String, request: RecordedRequest): MockResponse {
        val number = (uploads[kind] ?: 0) + 1
        val file = File(uploadDir, "$kind/$number.$extension").apply { parentFile.mkdirs() }
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (boundary == null) {
            file.writeBytes(request.body.readByteArray())
        } else {
            MultipartReader(request.body, boundary).use { reader ->
                reader.nextPart()?.use { part -> file.sink().buffer().use { it.writeAll(part.body) } }
            }
        }
        uploads[kind] = number
        return MockResponse()
    }

    private fun array(elements: List<JsonElement>) = JsonArray().apply { elements.forEach(::add) }

    private fun message(code: Int, text: String) =
        json(code, JsonObject().apply { addProperty("status", code); addProperty("message", text) })

    private fun json(code: Int, body: JsonElement) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    companion object {
        const val HELLO = "Hello device, I am an MSD Velnonor Server!"
        const val DEVICE_NOT_FOUND = "Device not found."
        private val HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC)
    }
}
