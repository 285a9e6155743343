// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// A SIP address parsed from `sip:user@host:port;transport=...` (sips: defaults to TLS, sip: to UDP).
package org.linphone.core

class Address internal constructor(
    val scheme: String,
    val username: String?,
    val domain: String?,
    /** 0 when the address names no port, as in the SDK. */
    val port: Int,
    val transport: TransportType
) {
    fun asStringUriOnly(): String = buildString {
        append(scheme).append(':')
        if (username != null) append(username).append('@')
        append(domain)
        if (port != 0) append(':').append(port)
        if (transport != TransportType.Udp && scheme == "sip") append(";transport=").append(transport.name.lowercase())
    }

    override fun toString() = asStringUriOnly()

    internal companion object {
        private val pattern = Regex("""^(sips?):(?:([^@;:]+)@)?([^:;@]+)(?::(\d{1,5}))?((?:;[^;]*)*)$""", RegexOption.IGNORE_CASE)

        fun parse(text: String): Address? {
            val match = pattern.matchEntire(text.trim()) ?: return null
            val (scheme, user, host, port, params) = match.destructured
            val transportParam = params.split(';').firstOrNull { it.startsWith("transport=", true) }?.substringAfter('=')
            val transport = when {
                transportParam == null -> if (scheme.equals("sips", true)) TransportType.Tls else TransportType.Udp
                else -> TransportType.entries.firstOrNull { it.name.equals(transportParam, true) } ?: return null
            }
            return Address(scheme.lowercase(), user.ifEmpty { null }, host, port.toIntOrNull() ?: 0, transport)
        }
    }
}
