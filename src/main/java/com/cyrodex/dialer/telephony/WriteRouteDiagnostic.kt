/*
 * Saves a JSON route snapshot to an audio-route-diagnostics file in no-backup storage through
 * AtomicRouteReceipt. runCatching discards any failure, so writing diagnostics never throws to the
 * caller.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.AtomicRouteReceipt
import com.cyrodex.dialer.core.RouteReceiptGate

import java.io.File

import org.json.JSONObject

internal fun writeRouteDiagnostic(service: CallService, token: RouteReceiptGate.Token, snapshot: JSONObject) {
    runCatching {
        val record = File(service.noBackupFilesDir, "audio-route-diagnostics")
        AtomicRouteReceipt.write(record, service.routeReceiptGate, token, snapshot.toString())
    }
}
