/*
 * Names the distinct phases an update can be reported in.
 */
package com.cyrodex.dialer.core

enum class UpdatePhase {
    NOT_CONFIGURED,
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    ERROR,
    CANCELLED,
}
