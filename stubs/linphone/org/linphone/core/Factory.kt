// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// Entry point: creates cores, addresses and credentials. No network is used.
package org.linphone.core

import android.content.Context

class Factory private constructor() {
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context): Core = Core(context)

    /** Null when [address] is not a SIP URI. */
    fun createAddress(address: String): Address? = Address.parse(address)

    fun createAuthInfo(
        username: String,
        userid: String?,
        passwd: String?,
        ha1: String?,
        realm: String?,
        domain: String?
    ): AuthInfo = AuthInfo(username, userid, passwd, ha1, realm, domain)

    companion object {
        private val instance = Factory()

        @JvmStatic
        fun instance(): Factory = instance
    }
}
