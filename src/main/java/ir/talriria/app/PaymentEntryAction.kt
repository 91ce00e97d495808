/*
 * Builds a payment Entry for the given entry and puts it in the editing state without storing it.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import org.json.JSONObject

fun paymentEntry(
    entry: Entry,
    live: List<Entry>,
    current: MutableState<String>,
    editing: MutableState<Entry?>
) {
    val contact = current.value
    // Amount comes from balance(entry, live), linked_id points back to entry.id, and paid_date is
    // today as yyyy-MM-dd.
    editing.value = Entry(
        workspaceId = contact,
        kind = "payment",
        payload = JSONObject()
            .put("title", "پرداخت ${entry.title}")
            .put("amount_rial", balance(entry, live))
            .put("direction", entry.direction)
            .put("linked_id", entry.id)
            .put("contact_id", entry.json().optString("contact_id"))
            .put("paid_date", LocalDate.now().toString())
            .toString(),
    )
}
