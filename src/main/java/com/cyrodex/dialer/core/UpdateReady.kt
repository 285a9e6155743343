/*
 * Holds an update's archive File together with its UpdateRelease as one value.
 */
package com.cyrodex.dialer.core

import java.io.File

data class UpdateReady(val file: File, val release: UpdateRelease)
