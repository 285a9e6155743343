/*
 * Removes the stored sip-credentials entry through SecretStore.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.security.SecretStore

suspend fun deleteCredentials(activity: AccountActivity) {
    SecretStore(activity).delete("sip-credentials")
}
