/*
 * Validates an owner-activation request. It needs the fixed schema, accepted risk, a lowercase
 * 64-hex hash equal to the account hash, and a UUID-shaped nonce.
 */
package com.cyrodex.dialer.core

internal object OwnerActivationPolicy {
    /**
     * The expiry must be strictly after now and at most 120000 ms ahead; for example, when now is
     * 1000, expiresAt may be 1001 through 121000.
     */
    fun valid(
        schema: String,
        requestedHash: String,
        accountHash: String,
        acceptedRisk: Boolean,
        nonce: String,
        expiresAt: Long,
        now: Long,
    ): Boolean = schema == "cyrodex.owner-activation.v1" &&
        acceptedRisk &&
        requestedHash.matches(Regex("[a-f0-9]{64}")) &&
        requestedHash == accountHash &&
        nonce.matches(Regex("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) &&
        now >= 0 &&
        expiresAt > now &&
        expiresAt - now <= 120_000
}
