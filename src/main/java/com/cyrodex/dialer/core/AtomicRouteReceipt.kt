package com.cyrodex.dialer.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Replaces an audit record as one file-system step only when its gate still
 * owns that transition. A crash before [Files.move] leaves the prior record;
 * a rejected transition deletes its temporary evidence.
 */
object AtomicRouteReceipt {
    @Throws(IOException::class)
    fun write(root: File, gate: RouteReceiptGate, token: RouteReceiptGate.Token, payload: String): Boolean {
        // The stage becomes the target file name, so only these four record names can ever be
        // written.
        require(token.stage in setOf("requested", "native_attempt", "completed", "failed"))
        require(root.isDirectory || root.mkdirs())
        val temporary = File.createTempFile("route-", ".tmp", root)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
                // Flushes the payload to disk before the rename, so a crash after the move cannot
                // leave a partly written record.
                output.fd.sync()
            }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        val written = try {
            // The record is moved into place only while the gate still accepts the token.
            gate.writeIfCurrent(token) {
                Files.move(
                    temporary.toPath(),
                    File(root, "${token.stage}.json").toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        // After a successful move this is a no-op; after a rejected token it removes the unused
        // copy.
        temporary.delete()
        return written
    }
}
