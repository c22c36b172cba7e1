/*
 * One STOMP frame header, held as a name and value pair.
 */
package info.velnonor.eink.client.websocket.stomp.dto

data class StompHeader(
    val name: String,
    val value: String
)
