package de.teltato.app

/** One catalogue section: its display name and the services listed under it. */
data class Category(val name: String, val services: List<Service>)
