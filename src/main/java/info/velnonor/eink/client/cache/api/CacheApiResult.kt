/*
 * Holds a server response's status code, headers and optional body stream.
 */
package info.velnonor.eink.client.cache.api

import okhttp3.Headers
import java.io.InputStream

data class CacheApiResult(val statusCode: Int, val headers: Headers, val responseStream: InputStream?)
