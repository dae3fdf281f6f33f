package de.teltato.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Shared behaviour for services, so a service behaves the same no matter
 * where it is tapped.
 */
object ServiceActions {

    /**
     * Copyable addresses, keyed by the service's link. Shown by the copy
     * entry in the long-press menu.
     */
    private val ADDRESSES = mapOf(
        "https://provider.example/service-stun-server" to
            "stun:relay.provider.example:443\nstun:relay2.provider.example:443",
        "https://provider.example/service-ntp" to
            "ntp1.provider.example\nntp2.provider.example\nntp3.provider.example",
    )

    fun addressesFor(service: Service): String? = ADDRESSES[service.link]

    /**
     * One service, four reachability variants. Private DNS only takes a
     * hostname, so each variant is a host.
     */
    private data class DnsVariant(val host: String, @StringRes val label: Int)

    private val DNS_VARIANTS = listOf(
        DnsVariant("resolver.example", R.string.dns_variant_normal),
        DnsVariant("clean.resolver.example", R.string.dns_variant_clean),
        DnsVariant("hard.resolver.example", R.string.dns_variant_hard),
        DnsVariant("blank.resolver.example", R.string.dns_variant_blank),
    )

    const val DNS_LINK = "https://resolver.example"

    fun isDns(service: Service) = service.link == DNS_LINK

    /**
     * Clipboard + feedback. The default toast is skipped on Android 13 and
     * newer; any other toast is always shown.
     */
    fun copy(context: Context, label: String, text: String, @StringRes toastRes: Int = R.string.copy_toast) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || toastRes != R.string.copy_toast) {
            Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show()
        }
    }

    fun openInApp(activity: Activity, url: String) {
        val intent = Intent(activity, WebActivity::class.java).apply {
            putExtra("URL", url)
            putExtra("FROM_HOME_SERVICE", true)
            // No slide animation when opening a service.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        activity.startActivity(intent)
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }

    fun openExternal(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The action menu for a service: specialized actions on top, then
     * Open / Copy / Share / Pin on Home Screen.
     */
    fun showMenu(activity: Activity, service: Service) {
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        fun item(@StringRes res: Int, action: () -> Unit) {
            labels += activity.getString(res)
            actions += action
        }

        // DNS has its own setup flow with the four variants.
        if (isDns(service)) item(R.string.dns_setup) { showDnsSetup(activity) }
        addressesFor(service)?.let { addresses ->
            item(R.string.copy_addresses) { copy(activity, service.name, addresses) }
        }
        if (service.detailUrl.isNotBlank() && service.detailUrl != service.link) {
            item(R.string.service_more_info) { openInApp(activity, service.detailUrl) }
        }
        item(R.string.menu_open_browser) { openExternal(activity, service.link) }
        item(R.string.copy_link) { copy(activity, service.name, service.link) }
        item(R.string.share_link) {
            activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, service.name)
                        .putExtra(Intent.EXTRA_TEXT, service.link), null,
                )
            )
        }
        // Only offered where the launcher supports pinning.
        if (ShortcutHelper.canPinToHomeScreen(activity)) {
            item(R.string.add_to_home_screen) { ShortcutHelper.pinToHomeScreen(activity, service) }
        }

        AlertDialog.Builder(activity)
            .setTitle(service.name)
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /** Hostname of the active Private DNS server, or null; Android 9+ only. */
    private fun activePrivateDns(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // The active network's link properties are asked first.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getLinkProperties(cm.activeNetwork)?.privateDnsServerName
        } catch (_: Exception) {
            null
        }?.let { return it }
        // The name only exists (as hostname) in mode "hostname".
        return try {
            val r = context.contentResolver
            if (Settings.Global.getString(r, "private_dns_mode") != "hostname") null
            else Settings.Global.getString(r, "private_dns_specifier")?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Shows the current Private DNS state and lets the user pick a variant,
     * which is copied before the network settings are opened.
     */
    fun showDnsSetup(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.dns_setup)
                .setMessage(R.string.dns_setup_unsupported)
                .setPositiveButton(R.string.dns_setup_open_site) { _, _ ->
                    openInApp(activity, DNS_LINK)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }

        val current = activePrivateDns(activity)
        val activeIndex = DNS_VARIANTS.indexOfFirst { it.host.equals(current, ignoreCase = true) }
        var selected = if (activeIndex >= 0) activeIndex else 0
        val status = when {
            activeIndex >= 0 -> activity.getString(
                R.string.dns_status_active, DNS_VARIANTS[activeIndex].host,
            )
            current != null -> activity.getString(R.string.dns_status_other, current)
            else -> activity.getString(R.string.dns_status_off)
        }

        val builder = AlertDialog.Builder(activity)
        val dialogContext = builder.context
        val adapter = DialogLists.adapter(
            dialogContext,
            DNS_VARIANTS.map { variant ->
                DialogLists.twoLine(dialogContext, activity.getString(variant.label), variant.host)
            },
            true,
        )
        builder
            .setTitle(DialogLists.twoLine(dialogContext, activity.getString(R.string.dns_setup), status))
            .setSingleChoiceItems(adapter, selected) { _, which -> selected = which }
            .setPositiveButton(R.string.dns_setup_copy_and_open) { _, _ ->
                val host = DNS_VARIANTS[selected].host
                copy(activity, "Private DNS", host, R.string.dns_copied_hint)
                openNetworkSettings(activity)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Opens the first of these settings screens that exists. */
    private fun openNetworkSettings(context: Context) {
        val candidates = listOf(
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        for (action in candidates) {
            try {
                context.startActivity(Intent(action)); return
            } catch (_: ActivityNotFoundException) { /* try next */ }
        }
    }
}
