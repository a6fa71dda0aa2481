/*
 * Runs the repository sync on Robolectric for a list of packages and prints every stored row, so
 * the result can be inspected by hand.
 */
package com.obvivel.momotablet.installedapps.data.room

import entity.InstalledAppEntity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstalledAppsExample {
    @Test
    fun syncAndPrint() = runBlocking {
        val repository = InstalledAppsRepository(RuntimeEnvironment.getApplication())
        // Comma-splits the "apps" system property, falling back to two sample packages, and each
        // name becomes an entity with default columns.
        val packages = System.getProperty("apps", "com.example.mail,com.example.maps").split(",")
        repository.syncInstalledApps(packages.map { InstalledAppEntity(it) })
        repository.getAllApps().forEach { println(it) }
    }
}
