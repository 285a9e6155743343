package com.cyrodex.dialer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import com.cyrodex.dialer.core.ProjectionInput
import com.cyrodex.dialer.core.WorkerProjection
import kotlinx.coroutines.flow.Flow

/** Recomputes the state through WorkerProjection whenever one of [inputs] changes. */
@Composable
fun <T> workerProjectionState(initial: T, vararg inputs: Any?, build: () -> T): State<T> {
    // Referential policy: a new but equal instance still counts as a change. initial is read only
    // on first composition.
    val state = remember { mutableStateOf(initial, referentialEqualityPolicy()) }
    // Each input is wrapped so the effect keys compare the way ProjectionInput defines.
    val keys = inputs.map { ProjectionInput(it) }.toTypedArray()
    // Runs on first composition, then again, cancelling the earlier run, whenever a wrapped key
    // changes.
    LaunchedEffect(*keys) {
        state.value = WorkerProjection.compute(state.value, build)
    }
    return state
}

/** Collects [flow] and exposes each item, passed through WorkerProjection, as Compose state. */
@Composable
fun <T> workerFlowState(flow: Flow<T>, initial: T): State<T> {
    val state = remember { mutableStateOf(initial, referentialEqualityPolicy()) }
    // A new flow key cancels the old collection; state keeps its last value.
    LaunchedEffect(ProjectionInput(flow)) {
        flow.collect { next ->
            state.value = WorkerProjection.compute(state.value) { next }
        }
    }
    return state
}
