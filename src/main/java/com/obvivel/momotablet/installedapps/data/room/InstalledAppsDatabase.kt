/*
 * Declares the Room database over both app tables and hands out one shared instance built on the
 * application context, so an Activity context is never held.
 */
package com.obvivel.momotablet.installedapps.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.InstalledAppDao
import entity.AppInfoEntity
import entity.InstalledAppEntity

@Database(entities = [InstalledAppEntity::class, AppInfoEntity::class], version = 1, exportSchema = false)
abstract class InstalledAppsDatabase : RoomDatabase() {
    abstract fun dao(): InstalledAppDao

    companion object {
        @Volatile
        private var instance: InstalledAppsDatabase? = null

        /**
         * Double-checked locking: the second null check inside the lock stops two racing threads
         * from both building a database.
         */
        fun getInstance(context: Context): InstalledAppsDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, InstalledAppsDatabase::class.java, "installed_apps.db")
                .build().also { instance = it }
        }
    }
}
