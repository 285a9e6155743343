/*
 * Carries the text shown to the user when an update fails.
 */
package com.cyrodex.dialer.core

internal class UpdateFailure(val userMessage: String) : Exception(userMessage)
