/*
 * Immutable record of one service's display text, links and flags; detailUrl defaults to empty and
 * every flag to false.
 */
package de.teltato.app

data class Service(
    val name: String,
    val iconUrl: String,
    val description: String,
    val link: String,
    val detailUrl: String = "",
    val highlyAvailable: Boolean = false,
    val needsAccount: Boolean = false,
    val recommended: Boolean = false,
    val shuttingDown: Boolean = false,
    val isNew: Boolean = false,
)
