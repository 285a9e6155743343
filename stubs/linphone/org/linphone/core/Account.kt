// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// An account and its parameters; setters return 0 on success as in the SDK.
package org.linphone.core

class AccountParams internal constructor() {
    private var identity: Address? = null
    private var server: Address? = null
    var isRegisterEnabled: Boolean = false

    val identityAddress: Address? get() = identity
    val serverAddress: Address? get() = server

    fun setIdentityAddress(address: Address?): Int {
        if (address?.username == null) return -1
        identity = address
        return 0
    }

    fun setServerAddress(address: Address?): Int {
        if (address?.domain == null) return -1
        server = address
        return 0
    }
}

class Account internal constructor(val core: Core, val params: AccountParams) {
    var state: RegistrationState = RegistrationState.None
        internal set
}
