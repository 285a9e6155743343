package com.cyrodex.dialer

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the TouchFeedback when the owning DisposableEffect leaves composition.
 */
private class TouchFeedbackDisposable(private val touch: TouchFeedback) : DisposableEffectResult {
    override fun dispose() {
        touch.close()
    }
}
