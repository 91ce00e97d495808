/*
 * Renders a full-screen Compose form for creating or editing one Entry, whose fields change with
 * its kind (debt, installment, cheque, insurance, payment, contact), and turns the input into JSON
 * payloads handed to onSave. Each input is a remembered state seeded from the original entry's
 * payload; save() copies that payload, overwrites the edited keys and validates, throwing
 * IllegalArgumentException with a Persian message that ends up in the error text. For new debt,
 * insurance or installment entries the optional loan section can produce extra installment entries
 * and a prepayment entry. The schedule preview in plan is cleared whenever an input it depends on
 * changes, so a stale table is never saved.
 */
package ir.talriria.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun Editor(original: Entry?, space: String, all: List<Entry>, rial: Boolean, saving: Boolean, onClose: () -> Unit, onSave: (List<Entry>) -> Unit, spaces: List<Space> = emptyList()) {
    // Workspace the entry is saved to; switching it clears the contact and linked selections.
    var workspace by remember { mutableStateOf(original?.workspaceId ?: space) }
    // Entries of the selected workspace only; the contact list and the payment link list read from
    // this, so they follow the workspace picker.
    val scoped = all.filter { it.workspaceId == workspace }
    // Parsed once per original id and used as the base for save(), so payload keys this form does
    // not edit are kept on save.
    val existing = remember(original?.id) { original?.json() ?: JSONObject() }
    var kind by remember { mutableStateOf(original?.kind ?: "debt") }
    var title by remember { mutableStateOf(existing.optString("title")) }
    // Amounts are stored in rial; in toman mode the point moves one place left, e.g. a stored
    // 125000 is shown as "12500".
    var amount by remember { mutableStateOf(if (existing.has("amount_rial")) BigDecimal.valueOf(existing.optLong("amount_rial")).let { if (rial) it else it.movePointLeft(1) }.toPlainString() else "") }
    var direction by remember { mutableStateOf(existing.optString("direction", "outgoing")) }
    // The default status depends on the kind at first composition: "active" for insurance,
    // "pending" otherwise.
    var status by remember { mutableStateOf(existing.optString("status", if (kind == "insurance") "active" else "pending")) }
    // The payload key read as the main date depends on kind; if it is absent, today's ISO date is
    // used before being converted for display.
    var due by remember { mutableStateOf(Dates.show(existing.optString(when (kind) { "payment" -> "paid_date"; "insurance" -> "end_date"; else -> "due_date" }, LocalDate.now().toString()))) }
    var start by remember { mutableStateOf(Dates.show(existing.optString("start_date", LocalDate.now().toString()))) }
    var bank by remember { mutableStateOf(existing.optString("bank")) }
    var number by remember { mutableStateOf(existing.optString("number")) }
    var sayad by remember { mutableStateOf(existing.optString("sayad")) }
    var company by remember { mutableStateOf(existing.optString("company")) }
    var policy by remember { mutableStateOf(existing.optString("policy_number")) }
    var subject by remember { mutableStateOf(existing.optString("subject")) }
    var insuranceType by remember { mutableStateOf(existing.optString("insurance_type", "vehicle")) }
    var phone by remember { mutableStateOf(existing.optString("phone")) }
    var notes by remember { mutableStateOf(existing.optString("notes")) }
    var contactId by remember { mutableStateOf(existing.optString("contact_id")) }
    var linked by remember { mutableStateOf(existing.optString("linked_id")) }
    // The loan inputs below are never read from the payload, so they always start empty when the
    // form opens.
    var months by remember { mutableStateOf("0") }
    var calculateInterest by remember { mutableStateOf(false) }
    var annualRate by remember { mutableStateOf("0") }
    var upfront by remember { mutableStateOf("0") }
    var firstDue by remember { mutableStateOf(Dates.show(LocalDate.now().toString())) }
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    // The entry's own reminder days come first, then the saved default setting, then a literal
    // list; turning them into a set drops duplicates.
    var reminderDays by remember { mutableStateOf((existing.optJSONArray("reminder_days") ?: JSONArray(prefs.getString("default_reminder_days", "[7,3,1,0]") ?: "[7,3,1,0]")).let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() }) }
    var reminderHour by remember { mutableStateOf(existing.optInt("reminder_hour", 9)) }
    var error by remember { mutableStateOf("") }
    // Each row is (ISO date, amount in rial). planErrors holds keys such as "date2" or "amount0"
    // for rows whose edited text did not parse.
    var plan by remember { mutableStateOf<List<Pair<String, Long>>>(emptyList()) }
    var planErrors by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Any exception thrown below skips onSave and only sets error, so nothing is saved partway.
    fun save() {
        try {
            // A table with rows that failed to parse blocks saving, even though plan still holds
            // those rows' last valid values.
            if (plan.isNotEmpty() && planErrors.isNotEmpty()) throw IllegalArgumentException("تاریخ یا مبلغ جدول اقساط معتبر نیست")
            if (title.isBlank()) throw IllegalArgumentException("عنوان لازم است")
            // The toString round trip makes a new JSONObject, so existing is not changed by a save
            // that fails; insurance is always written as outgoing.
            val json = JSONObject(existing.toString()).put("title", title.trim()).put("direction", if (kind == "insurance") "outgoing" else direction).put("status", status).put("notes", notes).put("contact_id", contactId)
            // Contacts carry no money and always store 0.
            val parsedAmount = if (kind == "contact") 0L else parseMoney(amount, rial)
            json.put("amount_rial", parsedAmount)
            // Uses the same kind-to-key mapping as the initial load of due, so the date is written
            // back to the key it was read from.
            if (kind != "contact") json.put(when (kind) { "insurance" -> "end_date"; "payment" -> "paid_date"; else -> "due_date" }, Dates.parse(due).toString())
            // The Sayad ID is optional, but once converted to Latin digits it must be exactly 16
            // digits; for example, a 15-digit value is rejected.
            if (kind == "cheque") { if (sayad.isNotBlank() && !latin(sayad).matches(Regex("[0-9]{16}"))) throw IllegalArgumentException("شناسه صیادی باید ۱۶ رقم باشد"); json.put("bank", bank).put("number", number).put("sayad", latin(sayad)) }
            if (kind == "contact") json.put("phone", latin(phone))
            if (kind == "insurance") {
                // Equal start and end dates pass; only a start after the end is rejected.
                val startDate = Dates.parse(start); val endDate = Dates.parse(due)
                if (startDate > endDate) throw IllegalArgumentException("شروع اعتبار باید قبل از پایان باشد")
                json.put("start_date", startDate.toString()).put("company", company).put("policy_number", policy).put("subject", subject).put("insurance_type", insuranceType)
            }
            if (kind == "payment") json.put("linked_id", linked)
            // Sorted descending, e.g. {0, 7, 3} is written as [7, 3, 0]; more than 20 values or
            // any value outside 0..365 is rejected.
            val cleanReminderDays = reminderDays.sortedDescending()
            if (cleanReminderDays.size > 20 || cleanReminderDays.any { it !in 0..365 }) throw IllegalArgumentException("روز یادآوری باید بین صفر و ۳۶۵ باشد")
            if (reminderHour !in 0..23) throw IllegalArgumentException("ساعت معتبر نیست")
            json.put("reminder_days", JSONArray(cleanReminderDays)).put("reminder_hour", reminderHour)
            // An edited entry keeps its id, workspace and kind through copy; only a new entry
            // takes the selected workspace and kind.
            val primary = original?.copy(payload = json.toString()) ?: Entry(workspaceId = workspace, kind = kind, payload = json.toString())
            val entries = mutableListOf(primary)
            // An original whose id is not in all is handled like a new entry, so the loan section
            // applies to it.
            val editingFinancialObligation = original != null && all.any { it.id == original.id }
            if (kind in listOf("debt", "insurance", "installment") && !editingFinancialObligation) {
                if (calculateInterest) {
                    // Non-numeric month text makes toInt throw, which ends in the catch below.
                    val paymentCount = latin(months).toInt()
                    val prepaid = parseMoney(upfront, rial)
                    val generated = loanInstallments(parsedAmount, prepaid, paymentCount, annualRate)
                    val firstDate = Dates.parse(firstDue)
                    // An edited table takes precedence; otherwise dates run monthly from the first
                    // due date.
                    val installmentDates = if (plan.isNotEmpty()) plan else generated.mapIndexed { i, value -> Dates.addMonths(firstDate, i).toString() to value }
                    val generatedTotal = installmentDates.sumOf { it.second }
                    val contractTotal = generated.sum()
                    // Edited amounts must still add up to the computed repayment: generated [100,
                    // 100, 100] with one row changed to 150 gives 350 against 300 and is rejected.
                    if (generatedTotal != contractTotal) throw IllegalArgumentException("جمع اقساط با مجموع بازپرداخت محاسبه\u200cشده برابر نیست")
                    // The parent amount becomes the full repayment plus prepayment and the
                    // original input is kept as principal_rial; addExact throws on Long overflow,
                    // which also ends in the catch.
                    json.put("amount_rial", Math.addExact(generated.sum(), prepaid)).put("principal_rial", parsedAmount).put("annual_rate", latin(annualRate)).put("loan_months", paymentCount)
                    // An installment-kind parent is stored as a debt, so only the generated
                    // children have the installment kind.
                    entries[0] = primary.copy(kind = if (kind == "installment") "debt" else kind, payload = json.toString())
                    // Each child points to the parent through parent_id and takes its direction,
                    // contact and reminders; titles number rows from 1 in Persian digits.
                    installmentDates.forEachIndexed { i, (due, amount) -> entries += Entry(workspaceId = workspace, kind = "installment", payload = JSONObject().put("title", "$title • قسط ${(i + 1).toString().persian()}").put("amount_rial", amount).put("due_date", due).put("direction", json.getString("direction")).put("status", "pending").put("contact_id", contactId).put("parent_id", primary.id).put("reminder_days", JSONArray(cleanReminderDays)).put("reminder_hour", reminderHour).toString()) }
                    // The prepayment is dated today and is linked to the parent only for debt or
                    // installment; insurance prepayments stay unlinked.
                    if (prepaid > 0) entries += Entry(workspaceId = workspace, kind = "payment", payload = JSONObject().put("title", "پیش\u200cپرداخت $title").put("amount_rial", prepaid).put("direction", json.getString("direction")).put("contact_id", contactId).put("status", "pending").put("paid_date", LocalDate.now().toString()).also { if (kind == "debt" || kind == "installment") it.put("linked_id", primary.id) }.toString())
                }
            }
            // The list always starts with the parent, followed by any installments and then any
            // prepayment.
            onSave(entries)
        } catch (failure: Exception) { error = failure.message ?: "اطلاعات معتبر نیست" }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading uses the same edit test as save(), so it agrees with whether the loan
        // section is offered.
        PageHeading(if (original != null && all.any { it.id == original.id }) "ویرایش رکورد" else "ثبت مورد جدید", "افزودن تعهد پرداختنی یا مطالبه دریافتنی", "بستن ×", onClose)
        // The direction toggle is hidden for contacts and insurance; the selected side gets a
        // light tint of its accent colour.
        if (kind !in listOf("contact", "insurance")) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("outgoing" to "بدهی (پرداختنی)", "incoming" to "طلب (دریافتنی)").forEach { (value, label) -> val accent = Color(if (value == "outgoing") 0xFFE11D48 else 0xFF059669); OutlinedButton({ direction = value }, Modifier.weight(1f), shape = AppShape, colors = ButtonDefaults.outlinedButtonColors(containerColor = if (direction == value) accent.copy(0.08f) else MaterialTheme.colorScheme.surface, contentColor = accent)) { Text(label, fontSize = 11.sp) } } }
        Field("عنوان سررسید", title, { title = it })
        if (kind != "contact") {
            Panel {
                // A new amount invalidates any built table.
                Field("مبلغ (${if (rial) "ریال" else "تومان"})", amount, { amount = it; plan = emptyList() })
                // Live formatted preview; runCatching makes unparseable input show the prompt
                // instead of failing.
                Label(runCatching { parseMoney(amount, rial) }.getOrNull()?.let { money(it, rial) } ?: "مبلغ را وارد کنید", 14, MaterialTheme.colorScheme.primary, true)
            }
            // The workspace picker appears only for new entries; switching clears contactId and
            // linked because they name entries of the previous workspace.
            if (original == null && spaces.isNotEmpty()) Choices("دفتر مالی", spaces.associate { it.id to it.name }, workspace) { workspace = it; contactId = ""; linked = "" }
            else Panel { Label("دفتر مالی", 11); Label(spaces.firstOrNull { it.id == workspace }?.name ?: "دفتر فعال", 14, bold = true) }
            DateField(when (kind) { "payment" -> "تاریخ پرداخت شمسی"; "insurance" -> "پایان اعتبار شمسی"; else -> "سررسید شمسی" }, due, { due = it })
        }
        // Kind can be chosen only for new entries; each change resets status to that kind's
        // default and drops the table.
        if (original == null) Choices("نوع سررسید", kindNames, kind, { kind = it; status = if (it == "insurance") "active" else "pending"; plan = emptyList() })
        // Shown under the same condition save() uses for generating installments.
        if (kind in listOf("debt", "insurance", "installment") && !(original != null && all.any { it.id == original.id })) ExpandPanel("محاسبه اقساط (اختیاری)") {
            ToggleRow("محاسبه خودکار اقساط", calculateInterest) { calculateInterest = it; plan = emptyList(); planErrors = emptySet() }
            if (calculateInterest) {
                Field("تعداد ماه", months, { months = it; plan = emptyList() })
                Field("درصد سود سالانه", annualRate, { annualRate = it; plan = emptyList() })
                Label("اقساط مساوی ماهانه با سود مانده بدهی؛ نرخ صفر یعنی بدون سود.", 11, MaterialTheme.colorScheme.onSurfaceVariant)
                Field("پیش\u200cپرداخت", upfront, { upfront = it; plan = emptyList() })
                DateField("تاریخ اولین قسط شمسی", firstDue, { firstDue = it; plan = emptyList() })
                // Builds the preview with the same calculation and monthly dating that save() uses
                // when no table exists.
                OutlinedButton({
                    try {
                        val schedule = loanInstallments(parseMoney(amount, rial), parseMoney(upfront, rial), latin(months).toInt(), annualRate)
                        val firstDate = Dates.parse(firstDue)
                        plan = schedule.mapIndexed { i, value -> Dates.addMonths(firstDate, i).toString() to value }
                        planErrors = emptySet()
                        error = ""
                    } catch (failure: Exception) { error = failure.message ?: "اطلاعات معتبر نیست" }
                }, shape = AppShape) { Text("ساخت جدول اقساط") }
                // With principal 1000, prepayment 200 and rows adding up to 900, the totals read
                // 1100 repaid and 100 interest.
                if (plan.isNotEmpty()) {
                    val principal = parseMoney(amount, rial)
                    val prepaid = parseMoney(upfront, rial)
                    Label("مجموع بازپرداخت: " + money(plan.sumOf { it.second } + prepaid, rial), 13, bold = true)
                    Label("مجموع سود: " + money(plan.sumOf { it.second } + prepaid - principal, rial), 12)
                }
                plan.forEachIndexed { index, row ->
                    Text("قسط " + (index + 1).toString().persian())
                    // Keyed on the row's date and index, so the text resets when the table is
                    // rebuilt; invalid text stays on screen while plan keeps the last valid date.
                    var dateText by remember(row.first, index) { mutableStateOf(Dates.show(row.first)) }
                    DateField("تاریخ", dateText, { value ->
                        dateText = value
                        runCatching { Dates.parse(value) }.fold(
                            { date -> plan = plan.toMutableList().also { it[index] = date.toString() to row.second }; planErrors = planErrors - "date$index" },
                            { planErrors = planErrors + "date$index" })
                    })
                    // Same pattern for the amount: the text is shown in the active unit and only
                    // values that parse are written back into plan.
                    var amountText by remember(row.second, index) { mutableStateOf(BigDecimal.valueOf(row.second).let { if (rial) it else it.movePointLeft(1) }.toPlainString()) }
                    Field("مبلغ", amountText, { value ->
                        amountText = value
                        runCatching { parseMoney(value, rial) }.fold(
                            { parsed -> plan = plan.toMutableList().also { it[index] = row.first to parsed }; planErrors = planErrors - "amount$index" },
                            { planErrors = planErrors + "amount$index" })
                    })
                }
            }
        }
        ExpandPanel("اطلاعات تکمیلی و وضعیت") {
            if (kind != "contact") {
                // Only contacts of the selected workspace are offered, plus an empty choice for no
                // contact.
                Choices("طرف\u200cحساب", mapOf("" to "بدون طرف\u200cحساب") + scoped.filter { it.kind == "contact" }.associate { it.id to it.title }, contactId) { contactId = it }
                // Each kind has its own allowed statuses; cancelled is offered for every kind.
                val statuses = when (kind) {
                    "insurance" -> mapOf("active" to "فعال", "expired" to "منقضی", "cancelled" to "باطل")
                    "payment" -> mapOf("pending" to "ثبت\u200cشده", "cancelled" to "باطل")
                    "cheque" -> mapOf("pending" to "در انتظار", "bounced" to "برگشتی", "cancelled" to "باطل")
                    else -> mapOf("pending" to "در انتظار", "cancelled" to "باطل")
                }
                Choices("وضعیت", statuses, status) { status = it }
            }
            if (kind == "cheque") { Field("بانک", bank, { bank = it }); Field("شماره چک", number, { number = it }); Field("شناسه صیادی (اختیاری، ۱۶ رقم)", sayad, { sayad = it }) }
            if (kind == "contact") Field("شماره تماس", phone, { phone = it })
            if (kind == "insurance") {
                Choices("نوع بیمه", mapOf("vehicle" to "خودرو", "health" to "درمان", "property" to "اموال", "life" to "عمر", "other" to "سایر"), insuranceType, { insuranceType = it })
                Field("شرکت بیمه", company, { company = it }); Field("شماره بیمه\u200cنامه", policy, { policy = it }); Field("موضوع بیمه / پلاک", subject, { subject = it }); DateField("شروع اعتبار شمسی", start, { start = it })
            }
            // A payment can only be linked to an obligation in the same workspace with the same
            // direction, and each label shows that obligation's current balance.
            if (kind == "payment") Choices("بابت", mapOf("" to "پرداخت مستقل") + obligations(scoped).filter { it.direction == direction }.associate { it.id to "${it.title} • ${money(balance(it, scoped), rial)}" }, linked) { linked = it }
            Field("یادداشت", notes, { notes = it })
        }
        // Hidden for contacts and payments, although save() still writes reminder_days and
        // reminder_hour for them.
        if (kind !in listOf("contact", "payment")) ExpandPanel("زمان یادآوری هوشمند") { ReminderSelector(reminderDays, { reminderDays = it }, reminderHour, { reminderHour = it }) }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // Both buttons are disabled while saving is true, so a save in progress cannot be
        // submitted again or closed.
        Button({ save() }, Modifier.fillMaxWidth(), enabled = !saving, shape = AppShape) { Text("ذخیره") }
        TextButton(onClose, enabled = !saving, shape = AppShape) { Text("انصراف") }; Spacer(Modifier.height(40.dp))
    }
}
