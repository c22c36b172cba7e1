package info.velnonor.eink.client.api

/**
 * Base interface for request body.
 */
interface RequestBody
