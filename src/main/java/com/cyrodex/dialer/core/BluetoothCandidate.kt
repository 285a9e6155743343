/*
 * Describes one Bluetooth device by id, name and recording ability.
 */
package com.cyrodex.dialer.core

data class BluetoothCandidate(val id: String, val name: String, val canRecord: Boolean)
