/*
 * Tracks the observed call and a generation counter so that work started under an older call state
 * cannot commit. observe advances the generation and clears stage records whenever the call id or
 * active flag changes, and creates a random hex correlation only for an active, non-null call.
 * snapshot and stage issue tokens carrying the generation and a rising sequence.
 */
package com.cyrodex.dialer.core

import java.security.SecureRandom

/** Generation-bound order gate: stale snapshots and stale stage completions cannot write. */
class RouteReceiptGate {
    class Token(val generation: Long, val sequence: Long, val stage: String, val ownedCallToken: String?)
    class Context(val generation: Long, val callId: String?, val ownedCallToken: String?)
    private var generation = 0L
    private var sequence = 0L
    private val stages = mutableMapOf<String, Long>()
    private var call: String? = null
    private var active = false
    private var correlation: String? = null
    @Synchronized fun observe(id: String?, isActive: Boolean) {
        if (call != id || active != isActive) {
            call = id
            active = isActive
            generation += 1
            stages.clear()
            correlation = if (isActive && id != null) {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                bytes.joinToString("") { "%02x".format(it) }
            } else null
        }
    }
    @Synchronized fun snapshot(stage: String, id: String?, isActive: Boolean): Token {
        observe(id, isActive)
        // A "requested" stage opens a new generation, so every token issued before it stops being
        // able to write.
        if (stage == "requested") {
            generation += 1
            stages.clear()
        }
        sequence += 1
        stages[stage] = sequence
        return Token(generation, sequence, stage, correlation)
    }
    @Synchronized fun begin(id: String?): Context? {
        if (!active || call != id || id == null) return null
        // Starting a context also advances the generation, which makes every earlier context fail
        // isCurrent.
        generation += 1
        stages.clear()
        return Context(generation, call, correlation)
    }
    @Synchronized fun isCurrent(context: Context): Boolean = active && context.generation == generation && context.callId == call
    @Synchronized fun stage(context: Context, stage: String): Token? {
        if (!isCurrent(context)) return null
        sequence += 1
        stages[stage] = sequence
        return Token(generation, sequence, stage, context.ownedCallToken)
    }
    @Synchronized fun writeIfCurrent(token: Token, write: () -> Unit): Boolean {
        // Reissuing a stage overwrites its recorded sequence, so only the newest token for each
        // stage can write.
        val current = token.generation == generation && stages[token.stage] == token.sequence
        if (current) write()
        return current
    }
}
