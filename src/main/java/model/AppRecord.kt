/*
 * Pairs a package name with a label; either may be null.
 */
package model

data class AppRecord(
    val packageName: String?,
    val label: String?
)
