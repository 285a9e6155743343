/*
 * Wraps a value so that equality and hashing use reference identity, not content.
 */
package com.cyrodex.dialer.core

class ProjectionInput(private val value: Any?) {
    override fun equals(other: Any?): Boolean = other is ProjectionInput && value === other.value
    override fun hashCode(): Int = System.identityHashCode(value)
}
