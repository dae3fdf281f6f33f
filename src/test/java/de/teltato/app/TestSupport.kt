/*
 * Helpers for Robolectric tests of MainActivity: they start the local catalogue server and route
 * catalog.example requests to it, launch the activity, and pump the main looper while background
 * work completes. They then read back the screen's rows and the latest alert's entries. startSite
 * has to run before the app's first catalogue request, since the redirect is read when each
 * connection opens.
 */
package de.teltato.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.teltato.stubs.CatalogSite
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Runs the catalogue site stand-in and points catalog.example at it. */
fun startSite(catalog: File = File("stubs/services.json"), assets: File = File("stubs/assets")) =
    CatalogSite(catalog, assets).also { CatalogSite.redirect(it) }

/** Lets the main looper and background work run until [done] holds or [ms] pass. */
fun settle(ms: Long = 3000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // The 20 ms pause gives background threads time to post results; with the default 3000 ms
        // that is roughly 150 polls.
        Thread.sleep(20)
    }
    // A last idle runs work posted during the final sleep before done is checked once more.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/**
 * setup() drives the activity through create, start and resume, so its views exist on return.
 */
fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
    ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Texts of the main screen's headers and service names, in order. */
fun screen(main: MainActivity): List<String> {
    val container = main.findViewById<LinearLayout>(R.id.items_container)
    // Plain TextView children count as headers; any other child is a service row whose text comes
    // from service_name.
    return (0 until container.childCount).map { container.getChildAt(it) }.map {
        (it as? TextView)?.text?.toString() ?: it.findViewById<TextView>(R.id.service_name).text.toString()
    }
}

fun row(main: MainActivity, name: String): View {
    val container = main.findViewById<LinearLayout>(R.id.items_container)
    // Headers are skipped; first throws when no row carries that name.
    return (0 until container.childCount).map { container.getChildAt(it) }
        .first { it !is TextView && it.findViewById<TextView>(R.id.service_name).text == name }
}

/**
 * The cast throws if no dialog has been shown or the latest one is not an AlertDialog.
 */
fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun items(dialog: AlertDialog): List<String> =
    (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
