/*
 * Immutable value pairing a click tone's key and display name with a resource.
 */
package com.cyrodex.dialer

data class ClickTone(val key: String, val name: String, val resource: Int)
