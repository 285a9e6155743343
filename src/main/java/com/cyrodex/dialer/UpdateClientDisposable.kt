/*
 * Closes the held update client when Compose disposes the effect, either on leaving composition or
 * before the effect reruns after a key change.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.DisposableEffectResult

import com.cyrodex.dialer.updates.UpdateClient

class UpdateClientDisposable(
    private val updateClient: UpdateClient
) : DisposableEffectResult {
    override fun dispose() {
        updateClient.close()
    }
}
