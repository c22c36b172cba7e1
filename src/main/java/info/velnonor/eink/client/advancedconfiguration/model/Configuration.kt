/*
 * Marker interface with no members, implemented by the configuration models that executors
 * receive.
 */
package info.velnonor.eink.client.advancedconfiguration.model

interface Configuration
