package info.velnonor.eink.client.api

/**
 * Base interface for response body.
 */
interface ResponseBody
