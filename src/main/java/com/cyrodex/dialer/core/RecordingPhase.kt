/*
 * Recording lifecycle: idle, then active, then finalized or failed.
 */
package com.cyrodex.dialer.core

enum class RecordingPhase { IDLE, ACTIVE, FINALIZED, FAILED }
