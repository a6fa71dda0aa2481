/*
 * Stores and updates installed-app records and app info through a Room DAO, running almost every
 * operation under one coroutine Mutex so that this repository's calls never interleave. The
 * database and the DAO are built on the first call that needs them. Multi-step writes, such as the
 * upsert, the sync and the label updates, run a Room transaction inside the lock. The private
 * helpers take no lock, so they may only run from code that already holds it.
 */
package com.obvivel.momotablet.installedapps.data.room

import android.content.Context
import androidx.room.withTransaction
import dao.InstalledAppDao
import entity.AppInfoEntity
import entity.InstalledAppEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.AppLogger
import model.AppRecord

class InstalledAppsRepository(
    private val context: Context
) {
    // Lazy access prevents opening the Room database before the first real usage.
    // The database is created later only when it is first needed.
    private val databaseLazy = lazy {
        InstalledAppsDatabase.getInstance(context)
    }
    // The DAO is obtained lazily from the database on first use.
    private val daoLazy = lazy {
        getDatabase().dao()
    }

    // One mutex instance restricts simultaneous access to the database.
    private val mutex = Mutex()

    //region lazy
    private fun getDatabase(): InstalledAppsDatabase {
        return databaseLazy.value
    }
    private fun getDao(): InstalledAppDao {
        return daoLazy.value
    }
    //endregion

    //region private function - NOT MANAGED by mutex
    private suspend fun upsertInstalledAppEntity(app: InstalledAppEntity) {
        // The existence check and the insert or update are two separate DAO calls, so they must
        // stay under the caller's lock and transaction. A kotlinx Mutex is not reentrant, so
        // calling a locking public method from here would suspend forever.
        if (!getDao().existsByPackage(app.packageName)) {
            AppLogger.log("Inserting InstalledAppEntity ${app.packageName}")
            getDao().insert(app)
        } else {
            AppLogger.log("installedApp ${app.packageName} exists! updating installed flag")
            setFlagInstalled(app.packageName, true)
        }
    }
    /**
     * Shared by upsertInstalledAppEntity and setInstalled, which both hold the lock when they call
     * it.
     */
    private suspend fun setFlagInstalled(packageName: String, installed: Boolean) {
        AppLogger.log("setFlagInstalled: $packageName - installed: $installed")
        getDao().updateInstalled(packageName, installed)
    }
    //endregion

    //region public functions - managed by mutex unless noted
    suspend fun clearSchoolMode() {
        mutex.withLock {
            AppLogger.log("Clearing school mode")
            getDao().updateAllSchoolMode(false)
        }
    }
    // Not guarded by the mutex.
    suspend fun removeApps(packages: List<String>) {
        // Without the lock this delete can run at the same time as any locked operation, including
        // a sync in progress.
        getDao().deleteApps(packages)
    }
    suspend fun getApp(packageName: String): InstalledAppEntity? {
        // Reads also take the lock, so they wait for any write this repository is already running.
        return mutex.withLock {
            getDao().getByPackage(packageName)
        }
    }
    suspend fun getAllApps(): List<InstalledAppEntity> {
        return mutex.withLock {
            getDao().getAll()
        }
    }
    suspend fun findApps(packages: List<String>): List<InstalledAppEntity> {
        return mutex.withLock {
            getDao().findByPackages(packages)
        }
    }
    suspend fun saveAppInTransaction(app: InstalledAppEntity) {
        mutex.withLock {
            // The transaction keeps the check and the write of the upsert together as one database
            // unit.
            getDatabase().withTransaction {
                upsertInstalledAppEntity(app)
            }
        }
    }
    suspend fun setFlagAllowed(packageName: String, allowed: Boolean) {
        mutex.withLock {
            AppLogger.log("setFlagAllowed: $packageName - allowed: $allowed")
            getDao().updateAllowed(packageName, allowed)
        }
    }
    suspend fun setInstalled(packageName: String, installed: Boolean) {
        mutex.withLock {
            setFlagInstalled(packageName, installed)
        }
    }
    suspend fun setFlagSchoolMode(packageName: String, schoolMode: Boolean) {
        mutex.withLock {
            AppLogger.log("setFlagSchoolMode: $packageName - schoolMode: $schoolMode")
            getDao().updateSchoolMode(packageName, schoolMode)
        }
    }
    suspend fun setAppState(packageName: String, state: Int) {
        mutex.withLock {
            getDao().updateState(packageName, state)
        }
    }
    suspend fun syncInstalledApps(apps: List<InstalledAppEntity>) {
        mutex.withLock {
            getDatabase().withTransaction {
                val dao = getDao()
                // Example: stored packages {a, b, c} and incoming [b, d] give newApps [d] and
                // existingApps [b]. Then d is inserted, b is marked installed, and
                // markUninstalledExcept receives [b, d], so a and c fall outside it.
                val existingPackages = dao.getAllPackages()
                val existingApps =
                    apps.filter { existingPackages.contains(it.packageName) }
                val newApps =
                    apps.filter { !existingPackages.contains(it.packageName) }

                if (newApps.isNotEmpty()) {
                    dao.insertAll(newApps)
                }

                if (existingApps.isNotEmpty()) {
                    dao.markInstalled(
                        existingApps.map { it.packageName }
                    )
                }

                // This call runs even for an empty list, where both filters above come out empty.
                dao.markUninstalledExcept(
                    apps.map { it.packageName }
                )
            }
        }
    }
    // updates the app names from packages
    suspend fun updateAppPairs(apps: List<AppRecord>) {
        mutex.withLock {
            getDatabase().withTransaction {
                for (app in apps) {
                    // A record with a null packageName or label throws here. Under withTransaction
                    // the exception rolls back the labels already updated in this loop.
                    getDao().updateLabel(app.packageName!!, app.label!!)
                }
            }
        }
    }
    //region app info
    suspend fun addApp(app: AppInfoEntity) {
        mutex.withLock {
            getDao().insertAppInfo(app)
        }
    }
    suspend fun updateAppName(packageName: String, name: String) {
        mutex.withLock {
            getDao().updateName(packageName, name)
        }
    }
    /**
     * Unlike removeApps, this delete waits for the mutex.
     */
    suspend fun deleteAppsByPackage(packages: List<String>) {
        mutex.withLock {
            getDao().deleteByPackages(packages)
        }
    }
    //endregion
    //endregion
}
