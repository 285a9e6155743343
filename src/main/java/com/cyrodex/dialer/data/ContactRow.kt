/*
 * Room entity that stores one imported contact per source record.
 */
package com.cyrodex.dialer.data

import androidx.room.Entity
import androidx.room.Index

/**
 * Rows are keyed by source system plus source id, so id alone need not be unique; the phone,
 * account and customer columns are indexed.
 */
@Entity(
    tableName = "imported_contacts",
    primaryKeys = ["sourceSystem", "sourceId"],
    indices = [Index("e164"), Index("accountId"), Index("customerId")],
)
data class ContactRow(
    val id: String,
    val sourceSystem: String,
    val sourceId: String,
    val e164: String,
    val name: String,
    val notes: String,
    val durableReceipt: String?,
    val accountId: String?,
    val customerId: String?,
    val crmAccepted: Boolean,
    val revision: Long,
)
