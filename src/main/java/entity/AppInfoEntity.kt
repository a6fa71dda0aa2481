/*
 * Stores one display name per package, kept apart from installed-app rows.
 */
package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AppInfoEntity(
    @PrimaryKey val packageName: String,
    val name: String
)
