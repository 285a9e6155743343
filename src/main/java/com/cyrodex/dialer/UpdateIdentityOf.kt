/*
 * Suspending wrapper that returns the identity reported by the given update installer.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.core.UpdateIdentity
import com.cyrodex.dialer.updates.UpdateInstaller

internal suspend fun updateIdentityOf(installer: UpdateInstaller): UpdateIdentity =
    installer.identity()
