// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// The core's configuration: sections of integer keys, kept in memory.
package org.linphone.core

class Config internal constructor() {
    private val values = mutableMapOf<String, Int>()

    fun setInt(section: String, key: String, value: Int) {
        values["$section/$key"] = value
    }

    fun getInt(section: String, key: String, defaultValue: Int): Int = values["$section/$key"] ?: defaultValue
}
