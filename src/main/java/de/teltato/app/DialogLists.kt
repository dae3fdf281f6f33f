/*
 * Builds the pieces AlertDialog lists show: an adapter whose rows wrap onto any number of lines,
 * and a two-line label whose second line is styled apart. They are meant to be used together,
 * since a twoLine label holds a newline that a single-line row would cut off.
 */
package de.teltato.app

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.TextView

/** Row adapters and two-line texts for AlertDialog lists. */
object DialogLists {

    /** AlertDialog list rows; radio rows with [singleChoice]. Multi-line items show whole. */
    fun adapter(context: Context, items: List<CharSequence>, singleChoice: Boolean): ListAdapter {
        // Either layout must hold a TextView with id text1, which ArrayAdapter fills with each
        // item's text.
        val layout = if (singleChoice) androidx.appcompat.R.layout.select_dialog_singlechoice_material
        else androidx.appcompat.R.layout.select_dialog_item_material
        return object : ArrayAdapter<CharSequence>(context, layout, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.apply {
                    // Turning off single-line mode and lifting maxLines lets a label with a
                    // newline show all its lines instead of one cut-off line.
                    isSingleLine = false
                    maxLines = Int.MAX_VALUE
                }
                return view
            }
        }
    }

    /** [title], then [subtitle] on a second line, smaller and dimmer. */
    fun twoLine(context: Context, title: CharSequence, subtitle: CharSequence): CharSequence {
        val text = SpannableStringBuilder(title).append('\n')
        // start is taken after the newline, so both spans cover only the subtitle; for title "DNS"
        // start is 4 and the spans run from 4 to the end.
        val start = text.length
        text.append(subtitle)
        // 0.8 draws the subtitle at 80% of the title's size; EXCLUSIVE_EXCLUSIVE keeps text later
        // inserted at either edge out of the span.
        text.setSpan(RelativeSizeSpan(0.8f), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(Color.GRAY), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}
