/*
 * Lists five operation states, from queued through running to the outcomes.
 */
package com.cyrodex.dialer.core

enum class OperationState { QUEUED, RUNNING, SUCCEEDED, FAILED, NEEDS_REVIEW }
