/*
 * Hands the check of an update archive file against its release and identity to the installer.
 * Nothing is caught here, so any failure reaches the caller.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.core.UpdateIdentity
import com.cyrodex.dialer.core.UpdateRelease
import com.cyrodex.dialer.updates.UpdateInstaller
import java.io.File

internal suspend fun verifyUpdateArchive(
    installer: UpdateInstaller,
    file: File,
    release: UpdateRelease,
    identity: UpdateIdentity,
) {
    installer.verifyArchive(file, release, identity)
}
