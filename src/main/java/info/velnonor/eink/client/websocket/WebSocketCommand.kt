/*
 * Marker type shared by every decoded command that executors receive.
 */
package info.velnonor.eink.client.websocket

interface WebSocketCommand
