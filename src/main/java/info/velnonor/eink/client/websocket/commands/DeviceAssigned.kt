package info.velnonor.eink.client.websocket.commands

import info.velnonor.eink.client.websocket.WebSocketCommand

/**
 * Content was assigned to this device. It carries nothing: the next registration fetches the
 * assignment.
 */
class DeviceAssigned : WebSocketCommand
