/*
 * Builds the report section of a Compose column from caller-owned state. The date, contact and
 * status pickers write straight into their MutableState values, so every change recomposes the
 * report. The report covers obligations plus payments that are not cancelled, filtered to the
 * chosen range, contact and status. It shows four totals, a per-month payment summary and a card
 * per entry. The export buttons fill the shared output bytes and then open the save-document
 * launcher.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ReportContent(from: MutableState<String>, to: MutableState<String>, contacts: Map<String, String>, contact: MutableState<String>, reportStatus: MutableState<String>, live: List<Entry>, rial: MutableState<Boolean>, task: (suspend () -> Unit) -> Unit, saveDocument: ManagedActivityResultLauncher<String, Uri?>, output: MutableState<ByteArray?>, selected: MutableState<Entry?>) {
    DateField("از تاریخ شمسی (اختیاری)", from.value, { from.value = it }, true)
    DateField("تا تاریخ شمسی (اختیاری)", to.value, { to.value = it }, true)
    Choices("طرف‌حساب", contacts, contact.value) { contact.value = it }
    Choices("وضعیت", mapOf("" to "همه وضعیت‌ها") + statusNames, reportStatus.value) { reportStatus.value = it }
    // A blank bound leaves that side of the range open
    val start = if (from.value.isBlank()) "" else runCatching { Dates.parse(from.value).toString() }.getOrNull()
    val end = if (to.value.isBlank()) "9999" else runCatching { Dates.parse(to.value).toString() }.getOrNull()
    // The range check compares strings, not dates, so it depends on the parsed dates turning into
    // strings that sort in calendar order.
    if (start == null || end == null || start > end) Text("بازه تاریخ معتبر نیست", color = MaterialTheme.colorScheme.error) else {
        val all = live.obligations() + live.filter { it.kind == "payment" && it.status != "cancelled" }
        // The contact is read from the entry's JSON field contact_id. Status uses effectiveStatus
        // against the live list, not the stored status field.
        val scope = all.filter { it.due in start..end && (contact.value.isBlank() || it.json().optString("contact_id") == contact.value) && (reportStatus.value.isBlank() || it.effectiveStatus(live) == reportStatus.value) }
        // Payments add their full amount. The two remaining-balance totals instead add
        // balance(live) over non-payment entries, split by direction.
        Metric("پرداخت‌شده", money(scope.filter { it.kind == "payment" && it.direction == "outgoing" }.sumOf { it.amount }, rial.value))
        Metric("دریافت‌شده", money(scope.filter { it.kind == "payment" && it.direction == "incoming" }.sumOf { it.amount }, rial.value))
        Metric("مانده بدهی", money(scope.filter { it.kind != "payment" && it.direction == "outgoing" }.sumOf { it.balance(live) }, rial.value))
        Metric("مانده طلب", money(scope.filter { it.kind != "payment" && it.direction == "incoming" }.sumOf { it.balance(live) }, rial.value))
        Text("روند پرداخت ماهانه", fontWeight = FontWeight.Bold)
        // toSortedMap orders the months by key, so the summary rows follow the sort order of
        // Dates.monthKey.
        val months = scope.filter { it.kind == "payment" }.groupBy { Dates.monthKey(it.due) }.toSortedMap()
        months.forEach { (month, rows) -> Text("$month • پرداخت ${money(rows.filter { it.direction == "outgoing" }.sumOf { it.amount }, rial.value)} • دریافت ${money(rows.filter { it.direction == "incoming" }.sumOf { it.amount }, rial.value)}") }
        Row(verticalAlignment = Alignment.Top) {
            Button({ task {
                // The output bytes are set before launch, so they are already held when the save
                // request starts.
                output.value = Exports.pdf(scope, live, rial.value)
                // The millisecond timestamp gives each export a distinct default file name.
                saveDocument.launch("talriria_${System.currentTimeMillis()}.pdf")
            } }, shape = AppShape) { Icon(Icons.Default.PictureAsPdf, "خروجی PDF") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton({ task {
                output.value = csv(scope, live, rial.value).toByteArray()
                saveDocument.launch("talriria_${System.currentTimeMillis()}.csv")
            } }, shape = AppShape) { Icon(Icons.Default.TableView, "خروجی CSV") }
        }
        // Tapping a card stores that entry in selected.
        scope.forEach { EntryCard(it, live, rial.value) { selected.value = it } }
    }
}
