package ir.talriria.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class RenewInsuranceAction(private val entry: Entry, private val current: MutableState<String>, private val editing: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        // Opens the editor with a one-year renewal that starts at the old due date
        val payload = entry.json().put("renewal_of", entry.id).put("status", "active").put("start_date", entry.due).put("end_date", Dates.addMonths(LocalDate.parse(entry.due), 12).toString())
        editing.value = Entry(workspaceId = current.value, kind = "insurance", payload = payload.toString())
    }
}
