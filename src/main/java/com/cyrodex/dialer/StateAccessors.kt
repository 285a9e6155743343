/*
 * Gives single reads and writes of Compose state holders their own names for the screen helpers to
 * call. Each function touches only the holder it is given and does nothing more: no validation, no
 * side effects and no required order between calls. A setter assigns .value, so Compose recomposes
 * whoever reads that holder, just as a direct assignment would.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Plain reads and writes of the screens' state holders, named as the action helpers call them.

internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
/**
 * Like isBusy, this returns the holder's value at the moment of the call and does not keep it.
 */
internal fun isWaiting(waiting: MutableState<Boolean>): Boolean = waiting.value
internal fun isStarting(starting: MutableState<Boolean>): Boolean = starting.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setWaiting(waiting: MutableState<Boolean>, value: Boolean) { waiting.value = value }
internal fun setStarting(starting: MutableState<Boolean>, value: Boolean) { starting.value = value }
internal fun setSaved(saved: MutableState<Boolean>, value: Boolean) { saved.value = value }
internal fun setPassword(password: MutableState<String>, value: String) { password.value = value }
/**
 * The bound T : String? lets one function accept both MutableState<String> and
 * MutableState<String?>; null can be passed only for the nullable kind.
 */
internal fun <T : String?> setStatus(status: MutableState<T>, value: T) { status.value = value }
internal fun <T : String?> setActionStatus(status: MutableState<T>, value: T) { status.value = value }
internal fun <T : String?> setAudioRouteStatus(status: MutableState<T>, value: T) { status.value = value }
internal fun setAudioRoutePending(pending: MutableState<Boolean>, value: Boolean) { pending.value = value }
/**
 * The generic setters take a holder of any type; the type check is the only check on the value.
 */
internal fun <T> setNavigationDestination(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSection(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSearch(state: MutableState<T>, value: T) { state.value = value }
internal fun setAudioSelector(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBluetoothSelector(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun <T> setEditingContact(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDetailPhone(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDetailContact(state: MutableState<T>, value: T) { state.value = value }
internal fun setRecordingSetupDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setRecordingSetupAcknowledged(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A call made during composition still reads .value, so the caller recomposes when the filter
 * changes.
 */
internal fun <T> getHistoryFilter(state: MutableState<T>): T = state.value
internal fun <T> setHistoryFilter(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getToneSequence(state: MutableState<T>): T = state.value
internal fun <T> setToneSequence(state: MutableState<T>, value: T) { state.value = value }
/**
 * Writes longValue, so the Long is stored without boxing.
 */
internal fun setElapsedNow(state: MutableLongState, value: Long) { state.longValue = value }
