/*
 * Names the command types that a message's type field can carry.
 */
package info.velnonor.eink.client.websocket

enum class CommandType {
    SCREENSHOT_IS_READY,
    DEVICE_ASSIGNED
}
