/*
 * Wraps MainFragment as a function that passes each universal key event straight to
 * onUniversalKeyPressedEvent.
 */
package info.velnonor.eink.client.ui.main

internal class UniversalKeyPressedForwarder(private val fragment: MainFragment) :
    (MainFragment.UniversalKeyPressedEvent) -> Unit {
    override fun invoke(event: MainFragment.UniversalKeyPressedEvent) {
        fragment.onUniversalKeyPressedEvent(event)
    }
}
