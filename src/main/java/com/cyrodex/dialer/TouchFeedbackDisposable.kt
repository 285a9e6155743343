/*
 * Closes the touch feedback when the Compose effect leaves composition.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.DisposableEffectResult

class TouchFeedbackDisposable(
    private val touch: TouchFeedback
) : DisposableEffectResult {
    override fun dispose() {
        touch.close()
    }
}
