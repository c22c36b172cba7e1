/*
 * Each read yields onUniversalKeyPressedEvent bound to this fragment, as a function value.
 */
package info.velnonor.eink.client.ui.main

internal val MainFragment.universalKeyPressedHandler: (MainFragment.UniversalKeyPressedEvent) -> Unit
    get() = this::onUniversalKeyPressedEvent
