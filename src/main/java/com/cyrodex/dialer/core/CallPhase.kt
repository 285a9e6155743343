/*
 * Lists call phases, from idle through connected to ended or failed.
 */
package com.cyrodex.dialer.core

enum class CallPhase { IDLE, INCOMING, CONNECTING, CONNECTED, ENDED, FAILED }
