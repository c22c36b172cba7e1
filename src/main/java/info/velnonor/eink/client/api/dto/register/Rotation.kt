/*
 * Carries the display rotation, read from a JSON object's angle key.
 */
package info.velnonor.eink.client.api.dto.register

data class Rotation(val angle : Int)
