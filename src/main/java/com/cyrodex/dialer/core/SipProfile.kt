/*
 * Names the two SIP endpoint kinds that SipPolicy.validateEndpoint checks.
 */
package com.cyrodex.dialer.core

enum class SipProfile { MESSAGENET_DIRECT_TCP, PRIVATE_PBX_TLS }
