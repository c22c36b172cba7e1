/*
 * Success result of createRequest: status, headers and decoded body.
 */
package info.velnonor.eink.client.rest

import okhttp3.Headers

data class RestResponse<T>(val code: Int, val headers: Headers, val body: T)
