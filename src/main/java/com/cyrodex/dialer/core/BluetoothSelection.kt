package com.cyrodex.dialer.core

object BluetoothSelection {
    fun output(candidates: List<BluetoothCandidate>, name: String?): String? {
        // Duplicate ids collapse to one candidate, and name matching ignores case.
        val observed = candidates.distinctBy { it.id }
        val named = name?.let { wanted -> observed.filter { it.name.equals(wanted, true) } }.orEmpty()
        // Without a name match, fall back to all candidates only when they share a single name.
        val matching = named.ifEmpty {
            observed.takeIf { list -> list.map { it.name.lowercase() }.distinct().size <= 1 }.orEmpty()
        }
        val duplex = matching.filter { it.canRecord }
        // Null unless exactly one candidate remains after preferring recording-capable ones.
        return duplex.ifEmpty { matching }.singleOrNull()?.id
    }
}
