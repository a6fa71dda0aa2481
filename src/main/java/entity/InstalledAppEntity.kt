/*
 * One row per package; a new row is installed, not allowed, school mode off, state 0.
 */
package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class InstalledAppEntity(
    @PrimaryKey val packageName: String,
    val label: String? = null,
    val installed: Boolean = true,
    val allowed: Boolean = false,
    val schoolMode: Boolean = false,
    val state: Int = 0
)
