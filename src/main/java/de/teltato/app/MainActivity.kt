/*
 * Shows the service catalogue as rows inflated by hand into items_container: a Favorites section
 * of pinned services, then each category with its unpinned services. It draws first from
 * ServiceCatalog.load and redraws when ServiceCatalog.refresh delivers a new catalogue. Pins are
 * service links kept as a string set in shared preferences; each pin change redraws the whole list
 * and hands the favourites to ShortcutHelper. An intent carrying the open-URL extra, at creation
 * or later, opens that service directly.
 */
package de.teltato.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The main screen: the catalogue as category headers and service rows, pinned services first
 * under Favorites.
 */
class MainActivity : BaseActivity() {

    /**
     * Replaced whole by load and by refresh; draw and favorites both read it, so it must be set
     * before draw runs.
     */
    private var categories: List<Category> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        categories = ServiceCatalog.load(this)
        draw()
        ShortcutHelper.updateFavorites(this, favorites())
        ServiceCatalog.refresh(this) { fresh ->
            if (isDestroyed) return@refresh
            categories = fresh
            draw()
        }
        openFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent)
        openFrom(intent)
    }

    private fun openFrom(intent: Intent?) {
        // An absent or blank extra opens nothing.
        intent?.getStringExtra(ShortcutHelper.EXTRA_OPEN_URL)?.takeIf { it.isNotBlank() }?.let {
            ServiceActions.openInApp(this, it)
        }
    }

    private fun prefs() = getSharedPreferences("teltato_prefs", Context.MODE_PRIVATE)

    /**
     * The set returned by getStringSet must not be modified in place; togglePin copies it before
     * changing it.
     */
    private fun pinned(): Set<String> =
        prefs().getStringSet("pinned_services", emptySet()) ?: emptySet()

    private fun favorites(): List<Service> {
        val pins = pinned()
        // Favourites follow catalogue order, not pinning order; distinctBy keeps the first of
        // services sharing a link, so a link listed in two categories shows once.
        return categories.flatMap { it.services }
            .filter { it.link in pins }
            .distinctBy { it.link }
    }

    private fun togglePin(service: Service) {
        val pins = pinned().toMutableSet()
        // remove returns false when the link was not pinned, so this one line both unpins and,
        // failing that, pins.
        if (!pins.remove(service.link)) pins.add(service.link)
        prefs().edit().putStringSet("pinned_services", pins).apply()
        draw()
        ShortcutHelper.updateFavorites(this, favorites())
    }

    private fun draw() {
        val container = findViewById<LinearLayout>(R.id.items_container)
        // Every draw rebuilds all rows, so pin and catalogue changes show without tracking old
        // views.
        container.removeAllViews()
        val favorites = favorites()
        if (favorites.isNotEmpty()) {
            addHeader(container, getString(R.string.category_favorites))
            favorites.forEach { addRow(container, it, true) }
        }
        val pins = pinned()
        for (category in categories) {
            // A pinned service shows only under Favorites; a category whose services are all
            // pinned loses its header too.
            val rest = category.services.filter { it.link !in pins }
            if (rest.isEmpty()) continue
            addHeader(container, category.name)
            rest.forEach { addRow(container, it, false) }
        }
    }

    private fun addHeader(container: LinearLayout, name: String) {
        val header = layoutInflater.inflate(R.layout.item_category, container, false)
        header.findViewById<TextView>(R.id.category_name).text = name
        container.addView(header)
    }

    private fun addRow(container: LinearLayout, service: Service, isPinned: Boolean) {
        val row = layoutInflater.inflate(R.layout.item_service, container, false)
        row.findViewById<TextView>(R.id.service_name).text = service.name
        row.findViewById<TextView>(R.id.service_description).text = service.description
        // Badges join in a fixed order with a middle dot; a service that is both recommended and
        // needs an account shows the recommended text, then the account text.
        val badges = listOfNotNull(
            R.string.badge_new.takeIf { service.isNew },
            R.string.badge_recommended.takeIf { service.recommended },
            R.string.badge_account.takeIf { service.needsAccount },
            R.string.badge_high_availability.takeIf { service.highlyAvailable },
            R.string.badge_shutting_down.takeIf { service.shuttingDown },
        ).joinToString(" · ") { getString(it) }
        val badgeView = row.findViewById<TextView>(R.id.service_badges)
        badgeView.text = badges
        // An empty badge line is hidden so it takes no space.
        badgeView.visibility = if (badges.isEmpty()) View.GONE else View.VISIBLE

        val icon = row.findViewById<ImageView>(R.id.service_icon)
        // The tag records which URL this view wants; the callback checks it so a late bitmap for
        // another URL is not shown.
        icon.tag = service.iconUrl
        IconCache.load(this, service.iconUrl) { bmp ->
            if (icon.tag == service.iconUrl) icon.setImageBitmap(bmp)
        }

        val pin = row.findViewById<ImageButton>(R.id.btn_pin)
        pin.setImageResource(if (isPinned) R.drawable.ic_pin else R.drawable.ic_pin_outline)
        pin.isSelected = isPinned
        pin.setOnClickListener { togglePin(service) }

        row.setOnClickListener { ServiceActions.openInApp(this, service.link) }
        // Returning true consumes the long press, so no click follows it.
        row.setOnLongClickListener { ServiceActions.showMenu(this, service); true }
        container.addView(row)
    }
}
