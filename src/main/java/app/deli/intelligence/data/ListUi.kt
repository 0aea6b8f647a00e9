/*
 * Holds the group list state: its groups, a loading flag and an optional error.
 */
package app.deli.intelligence.data

/**
 * A default instance means loading, with no groups and no error.
 */
data class ListUi(
    val groups: List<GroupUi> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
