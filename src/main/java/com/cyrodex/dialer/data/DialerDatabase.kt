/*
 * Room database with only the contacts table, exposing its single DAO.
 */
package com.cyrodex.dialer.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ContactRow::class], version = 1, exportSchema = false)
abstract class DialerDatabase : RoomDatabase() {
    abstract fun dao(): DialerDao
}
