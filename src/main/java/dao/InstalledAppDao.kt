/*
 * Room turns these declarations into SQL over the two app tables, which are keyed by package name
 * and have no foreign key between them. Inserts take whole entities, while updates each rewrite
 * one column by package name or over every row.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import entity.AppInfoEntity
import entity.InstalledAppEntity

@Dao
interface InstalledAppDao {
    @Query("SELECT EXISTS(SELECT 1 FROM InstalledAppEntity WHERE packageName = :packageName)")
    suspend fun existsByPackage(packageName: String): Boolean

    /**
     * With the default conflict strategy, inserting a package name that is already stored fails
     * with a constraint error instead of replacing the row.
     */
    @Insert
    suspend fun insert(app: InstalledAppEntity)

    /**
     * A duplicate key anywhere in the list fails the call, so callers must filter out stored
     * packages first.
     */
    @Insert
    suspend fun insertAll(apps: List<InstalledAppEntity>)

    @Query("SELECT packageName FROM InstalledAppEntity")
    suspend fun getAllPackages(): List<String>

    @Query("SELECT * FROM InstalledAppEntity")
    suspend fun getAll(): List<InstalledAppEntity>

    @Query("SELECT * FROM InstalledAppEntity WHERE packageName = :packageName")
    suspend fun getByPackage(packageName: String): InstalledAppEntity?

    @Query("SELECT * FROM InstalledAppEntity WHERE packageName IN (:packages)")
    suspend fun findByPackages(packages: List<String>): List<InstalledAppEntity>

    /**
     * A package with no row matches nothing, and the call returns without inserting anything.
     */
    @Query("UPDATE InstalledAppEntity SET installed = :installed WHERE packageName = :packageName")
    suspend fun updateInstalled(packageName: String, installed: Boolean)

    /**
     * Only updates rows that already exist, so unknown packages are ignored.
     */
    @Query("UPDATE InstalledAppEntity SET installed = 1 WHERE packageName IN (:packages)")
    suspend fun markInstalled(packages: List<String>)

    /**
     * Example: with rows a, b and d and packages [b, d], only a is set to 0. With an empty list
     * the NOT IN test holds for every row, so all rows are cleared.
     */
    @Query("UPDATE InstalledAppEntity SET installed = 0 WHERE packageName NOT IN (:packages)")
    suspend fun markUninstalledExcept(packages: List<String>)

    @Query("UPDATE InstalledAppEntity SET allowed = :allowed WHERE packageName = :packageName")
    suspend fun updateAllowed(packageName: String, allowed: Boolean)

    @Query("UPDATE InstalledAppEntity SET schoolMode = :schoolMode WHERE packageName = :packageName")
    suspend fun updateSchoolMode(packageName: String, schoolMode: Boolean)

    /**
     * Has no WHERE clause, so it writes every row in the table.
     */
    @Query("UPDATE InstalledAppEntity SET schoolMode = :schoolMode")
    suspend fun updateAllSchoolMode(schoolMode: Boolean)

    @Query("UPDATE InstalledAppEntity SET state = :state WHERE packageName = :packageName")
    suspend fun updateState(packageName: String, state: Int)

    @Query("UPDATE InstalledAppEntity SET label = :label WHERE packageName = :packageName")
    suspend fun updateLabel(packageName: String, label: String)

    /**
     * Touches only the installed-app table; matching AppInfoEntity rows stay until
     * deleteByPackages removes them.
     */
    @Query("DELETE FROM InstalledAppEntity WHERE packageName IN (:packages)")
    suspend fun deleteApps(packages: List<String>)

    @Insert
    suspend fun insertAppInfo(app: AppInfoEntity)

    /**
     * A package with no AppInfoEntity row is left unchanged, and nothing is inserted.
     */
    @Query("UPDATE AppInfoEntity SET name = :name WHERE packageName = :packageName")
    suspend fun updateName(packageName: String, name: String)

    @Query("DELETE FROM AppInfoEntity WHERE packageName IN (:packages)")
    suspend fun deleteByPackages(packages: List<String>)
}
