/*
 * Tests the repository against the real Room database under Robolectric. Each test seeds rows
 * through saveAppInTransaction and then checks the results through the repository's read calls.
 * AppInfoEntity rows are read with raw SQL because the DAO has no query that returns them.
 */
package com.obvivel.momotablet.installedapps.data.room

import entity.AppInfoEntity
import entity.InstalledAppEntity
import kotlinx.coroutines.runBlocking
import model.AppRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The database is one instance per JVM: each test uses its own package names.
@RunWith(RobolectricTestRunner::class)
class InstalledAppsRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = InstalledAppsRepository(context)

    /**
     * Saves the entities one at a time in argument order, so a later entity with the same package
     * acts on the row the earlier one wrote.
     */
    private suspend fun save(vararg apps: InstalledAppEntity) = apps.forEach { repository.saveAppInTransaction(it) }

    @Test
    fun saveInsertsNewAndOnlyMarksStoredInstalled() = runBlocking {
        val stored = InstalledAppEntity("save.a", "A", installed = false, allowed = true, state = 2)
        // The second save hits a stored package. The assertion below requires that it only sets
        // installed to true and leaves label "A", allowed and state 2 as stored.
        save(stored, InstalledAppEntity("save.a", "B"))
        assertEquals(stored.copy(installed = true), repository.getApp("save.a"))
    }

    @Test
    fun syncInsertsNewAndMarksListedAndUnlisted() = runBlocking {
        save(InstalledAppEntity("sync.a"), InstalledAppEntity("sync.b", installed = false))
        // Expected result: sync.a is not listed, so it becomes false; sync.b is listed, so it
        // becomes true; sync.d is new, so it is inserted as installed.
        repository.syncInstalledApps(listOf(InstalledAppEntity("sync.b"), InstalledAppEntity("sync.d")))
        assertEquals(listOf(false, true, true), listOf("sync.a", "sync.b", "sync.d").map { repository.getApp(it)!!.installed })
        // An empty sync list must clear installed on every row in the shared database, including
        // rows left by other tests.
        repository.syncInstalledApps(emptyList())
        assertEquals(listOf(false), repository.getAllApps().map { it.installed }.distinct())
    }

    @Test
    fun readsStoredRows() = runBlocking {
        val app = InstalledAppEntity("read.a", "A", installed = false)
        save(app)
        // A package that was never saved must read back as null, and findApps must skip it instead
        // of failing.
        assertEquals(listOf(app, null), listOf(repository.getApp("read.a"), repository.getApp("read.b")))
        assertEquals(listOf(app), repository.getAllApps().filter { it.packageName == "read.a" })
        assertEquals(listOf(app), repository.findApps(listOf("read.a", "read.b")))
    }

    @Test
    fun settersChangeOnlyTheirColumnOfThatPackage() = runBlocking {
        save(InstalledAppEntity("set.a", "A"), InstalledAppEntity("set.b", "B"))
        repository.setFlagAllowed("set.a", true)
        repository.setInstalled("set.a", false)
        repository.setFlagSchoolMode("set.a", true)
        repository.setAppState("set.a", 7)
        // Each setter is checked for writing only its own column on set.a, while set.b keeps every
        // default.
        assertEquals(
            listOf(InstalledAppEntity("set.a", "A", false, true, true, 7), InstalledAppEntity("set.b", "B")),
            repository.findApps(listOf("set.a", "set.b")).sortedBy { it.packageName }
        )
    }

    @Test
    fun clearSchoolModeTurnsItOffForEveryApp() = runBlocking {
        save(InstalledAppEntity("school.a", schoolMode = true), InstalledAppEntity("school.b", schoolMode = true))
        repository.clearSchoolMode()
        assertEquals(listOf(false), repository.getAllApps().map { it.schoolMode }.distinct())
    }

    @Test
    fun updateAppPairsStoresLabelsAndRollsBackOnNull() = runBlocking {
        save(InstalledAppEntity("label.a"))
        repository.updateAppPairs(listOf(AppRecord("label.a", "A")))
        // The second batch fails on the null label of label.b after the label.a update to "B" in
        // the same call. The assertion below requires that update to be rolled back, so label.a
        // keeps "A".
        assertThrows(NullPointerException::class.java) {
            runBlocking { repository.updateAppPairs(listOf(AppRecord("label.a", "B"), AppRecord("label.b", null))) }
        }
        assertEquals("A", repository.getApp("label.a")!!.label)
    }

    @Test
    fun removeAppsDeletesThoseRows() = runBlocking {
        save(InstalledAppEntity("remove.a"), InstalledAppEntity("remove.b"))
        repository.removeApps(listOf("remove.a"))
        assertEquals(listOf("remove.b"), repository.findApps(listOf("remove.a", "remove.b")).map { it.packageName })
    }

    @Test
    fun appInfoIsInsertedRenamedAndDeleted() = runBlocking {
        val database = InstalledAppsDatabase.getInstance(context).openHelper.readableDatabase
        // Reads column 0 of each row until moveToNext returns false, and use closes the cursor
        // once the sequence is collected.
        fun names() = database.query("SELECT name FROM AppInfoEntity WHERE packageName = ?", arrayOf("info.a"))
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        repository.addApp(AppInfoEntity("info.a", "A"))
        assertEquals(listOf("A"), names())
        repository.updateAppName("info.a", "B")
        assertEquals(listOf("B"), names())
        repository.deleteAppsByPackage(listOf("info.a"))
        assertEquals(emptyList<String>(), names())
    }
}
