/*
 * Suspends to create a media path through the service's media object.
 */
package com.cyrodex.dialer.telephony

internal class MediaPathProvider(private val service: CallService) {
    suspend fun run() = service.media.createPath()
}
