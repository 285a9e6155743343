/*
 * Declares update steps whose arguments chain: identity feeds manifest, manifest's release feeds
 * download, and download's file goes to verify or discard, while download reports progress through
 * a callback.
 */
package com.cyrodex.dialer.core

import java.io.File

interface UpdateBackend {
    suspend fun identity(): UpdateIdentity
    suspend fun manifest(config: UpdateConfiguration, identity: UpdateIdentity): UpdateRelease
    suspend fun download(
        config: UpdateConfiguration,
        identity: UpdateIdentity,
        release: UpdateRelease,
        progress: (Long) -> Unit,
    ): File
    suspend fun verify(file: File, release: UpdateRelease, identity: UpdateIdentity)
    fun discard(file: File)
}
