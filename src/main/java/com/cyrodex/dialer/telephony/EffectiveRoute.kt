/*
 * Pairs an optional output identifier with an optional input identifier.
 */
package com.cyrodex.dialer.telephony

data class EffectiveRoute(val outputId: String?, val inputId: String?)
