/*
 * Builds an unsaved payment draft for an entry and puts it in the editing state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

internal class CreatePayment(
    private val live: List<Entry>,
    private val current: MutableState<String>,
    private val editing: MutableState<Entry?>,
) : (Entry) -> Unit {
    override fun invoke(e: Entry) {
        // The amount is the entry's balance against live. Direction is copied. The entry's id
        // becomes linked_id, and paid_date is today's ISO date.
        val json = JSONObject()
            .put("title", "پرداخت ${e.title}")
            .put("amount_rial", balance(e, live))
            .put("direction", e.direction).put("linked_id", e.id).put("contact_id", e.json().optString("contact_id"))
            .put("paid_date", LocalDate.now().toString()).toString()
        // The draft takes the current workspace id and kind payment.
        editing.value = Entry(payload = json, workspaceId = current.value, kind = "payment")
    }
}
