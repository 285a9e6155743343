// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// Credentials the core would answer a digest challenge with.
package org.linphone.core

class AuthInfo internal constructor(
    val username: String,
    val userid: String?,
    val password: String?,
    val ha1: String?,
    val realm: String?,
    val domain: String?
)
