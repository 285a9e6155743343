/*
 * Lazily builds and caches one shared Room database.
 */
package com.cyrodex.dialer.data

import android.content.Context
import androidx.room.Room

object DatabaseProvider {
    @Volatile private var database: DialerDatabase? = null

    fun get(context: Context): DialerDatabase =
        database ?: synchronized(this) {
            database ?: Room.databaseBuilder(
                context.applicationContext,
                DialerDatabase::class.java,
                "cyrodex-dialer.db",
            ).build().also { database = it }
        }
}
